/*
 * Builds an X.509 CRL object by decoding DER bytes into a CertificateList and handing that to the
 * parent constructor.
 */
package cn.com.brivotia.jce.provider;

import cn.com.brivotia.asn1.ASN1Object;
import cn.com.brivotia.asn1.x509.CertificateList;

import java.io.IOException;
import java.security.cert.CRLException;

/**
 * X.509 CRL built from its DER encoding.
 */
public class X509CRLObjectFX extends X509CRLObject
{
    public X509CRLObjectFX(byte[] encoded) throws CRLException
    {
        // parse is static because only static code can run inside the argument of a super call.
        super(parse(encoded));
    }

    private static CertificateList parse(byte[] encoded) throws CRLException
    {
        try
        {
            return CertificateList.getInstance(ASN1Object.fromByteArray(encoded));
        }
        catch (IOException | IllegalArgumentException e)
        {
            // Read failures and structure errors both become CRLException, with the cause's text
            // in the message.
            throw new CRLException("can't decode CRL: " + e);
        }
    }
}
