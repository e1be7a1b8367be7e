/*
 * Decodes a DER PKCS#7 ContentInfo of type SignedData into its version, embedded content,
 * certificates, CRLs and first signer's details, then prepares a Signature for that signer. parse
 * does all the decoding and must run before any getter, reset or verify, because they read the
 * fields it fills. The signer's certificate is found among the embedded ones by issuer name and
 * serial number, and its public key initialises the Signature. reset re-initialises that Signature
 * for verifying, or for signing when a subclass has set privateKey.
 */
package cn.com.brivotia.jce;

import cn.com.brivotia.asn1.ASN1Object;
import cn.com.brivotia.asn1.ASN1OctetString;
import cn.com.brivotia.asn1.ASN1Set;
import cn.com.brivotia.asn1.DEREncodable;
import cn.com.brivotia.asn1.pkcs.ContentInfo;
import cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.SignedData;
import cn.com.brivotia.asn1.pkcs.SignerInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

/**
 * PKCS#7 signed data, fully parsed by parse; subclasses may parse lazily and fill the
 * protected fields themselves.
 */
public class PKCS7SignedData
{
    /**
     * SignedData version from the outer structure, separate from signingInfoVersion.
     */
    protected int version;

    /**
     * Version of the first SignerInfo only.
     */
    protected int signingInfoVersion;

    /**
     * Certificates built by the X.509 factory of the provider given to parse, in encoding order;
     * empty, not null, when none are embedded.
     */
    protected Collection certificateList;

    protected Collection crlList;

    /**
     * Certificate whose serial and DER issuer match the signer's; parse throws if none matches.
     */
    protected X509Certificate signingCert;

    /**
     * Octets of the encapsulated content, or null when the ContentInfo carries none (a detached
     * signature).
     */
    protected byte[] contentData;

    /**
     * The signer's encryptedDigest octets, the value verify checks.
     */
    protected byte[] encryptedDigest;

    protected Signature signature;

    /**
     * When set, reset prepares the Signature for signing instead of verifying.
     */
    protected PrivateKey privateKey;

    /**
     * Dotted OID string; getDigestAlgorithm joins it with digestEncryptionAlgorithmOid.
     */
    private String digestAlgorithmOid;

    private String digestEncryptionAlgorithmOid;

    /**
     * The exact array passed to parse, returned as-is by getEncoded.
     */
    private byte[] encodedData;

    /**
     * Protected, so only subclasses construct instances; they then call parse or fill the fields
     * themselves.
     */
    protected PKCS7SignedData()
    {
    }

    protected void parse(byte[] encoded, String provider) throws SecurityException, CRLException, InvalidKeyException,
            CertificateException, NoSuchProviderException, NoSuchAlgorithmException
    {
        SignedData data;
        try
        {
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(encoded));
            if (!contentInfo.getContentType().equals(PKCSObjectIdentifiers.signedData))
            {
                throw new SecurityException("Not a valid PKCS#7 object - not a SignedData object");
            }
            data = SignedData.getInstance(contentInfo.getContent());
        }
        catch (IOException | IllegalArgumentException | ClassCastException e)
        {
            // I/O, argument and cast failures while decoding the outer layers all become one
            // SecurityException, so callers handle a single exception type for malformed input.
            throw new SecurityException("can't decode PKCS7SignedData object");
        }
        // Stored only after the content type check passes.
        encodedData = encoded;
        version = data.getVersion().getValue().intValue();
        if (data.getContentInfo().getContent() != null)
        {
            contentData = ASN1OctetString.getInstance(data.getContentInfo().getContent()).getOctets();
        }

        // Each set entry is re-encoded to DER and passed to the factory as a stream; certificates
        // and CRLs both use the caller's provider.
        CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
        certificateList = new ArrayList();
        for (byte[] cert : encodings(data.getCertificates()))
        {
            certificateList.add(factory.generateCertificate(new ByteArrayInputStream(cert)));
        }
        crlList = new ArrayList();
        for (byte[] crl : encodings(data.getCRLs()))
        {
            crlList.add(factory.generateCRL(new ByteArrayInputStream(crl)));
        }

        // Only the first SignerInfo is read; any further signers are not looked at.
        SignerInfo signerInfo = SignerInfo.getInstance(data.getSignerInfos().getObjectAt(0));
        signingInfoVersion = signerInfo.getVersion().getValue().intValue();
        digestAlgorithmOid = signerInfo.getDigestAlgorithm().getObjectId().getId();
        digestEncryptionAlgorithmOid = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();
        encryptedDigest = signerInfo.getEncryptedDigest().getOctets();

        IssuerAndSerialNumber isAnds = signerInfo.getIssuerAndSerialNumber();
        // The issuer is compared as DER bytes against each certificate's encoded X500 principal,
        // so two names that mean the same thing but are encoded differently do not match.
        byte[] issuer = isAnds.getName().getDEREncoded();
        // The loop does not stop at a match, so when duplicates exist the last matching
        // certificate wins.
        for (Object cert : certificateList)
        {
            X509Certificate x509 = (X509Certificate) cert;
            if (x509.getSerialNumber().equals(isAnds.getCertificateSerialNumber().getValue())
                    && Arrays.equals(x509.getIssuerX500Principal().getEncoded(), issuer))
            {
                signingCert = x509;
            }
        }
        if (signingCert == null)
        {
            throw new SecurityException("Can't find signing certificate with serial " + isAnds.getCertificateSerialNumber().getValue().toString(16));
        }

        // The name is built as digest OID + "with" + encryption OID, e.g.
        // "<digestOid>with<encOid>", looked up at the same provider and initialised with the
        // signer's public key.
        signature = Signature.getInstance(getDigestAlgorithm(), provider);
        signature.initVerify(signingCert.getPublicKey());
    }

    /**
     * A null set gives an empty list, so an absent certificate or CRL field leaves an empty
     * collection rather than null.
     */
    private static ArrayList<byte[]> encodings(ASN1Set set)
    {
        ArrayList<byte[]> list = new ArrayList<>();
        if (set != null)
        {
            for (Enumeration e = set.getObjects(); e.hasMoreElements(); )
            {
                list.add(((DEREncodable) e.nextElement()).getDERObject().getDEREncoded());
            }
        }
        return list;
    }

    public Collection getCRLs()
    {
        return crlList;
    }

    public Certificate[] getCertificates()
    {
        // The typed array makes toArray return X509Certificate[]; the factory used in parse is for
        // X.509, so each element fits.
        return (X509Certificate[]) certificateList.toArray(new X509Certificate[0]);
    }

    public byte[] getContentData()
    {
        return contentData;
    }

    public String getDigestAlgorithm()
    {
        return digestAlgorithmOid + "with" + digestEncryptionAlgorithmOid;
    }

    public byte[] getEncoded()
    {
        return encodedData;
    }

    public X509Certificate getSigningCertificate()
    {
        return signingCert;
    }

    public int getSigningInfoVersion()
    {
        return signingInfoVersion;
    }

    public int getVersion()
    {
        return version;
    }

    /**
     * Puts signature back in its initial state for the current mode, dropping any data already
     * passed to it.
     */
    public void reset()
    {
        try
        {
            if (privateKey == null)
                signature.initVerify(signingCert.getPublicKey());
            else
                signature.initSign(privateKey);
        }
        catch (InvalidKeyException e)
        {
            // Callers need not declare InvalidKeyException; the original exception's text is kept
            // as the message.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Checks encryptedDigest against the bytes passed to signature.update since it was last
     * initialised; signature is protected, so subclasses feed it.
     */
    public boolean verify() throws SignatureException
    {
        return signature.verify(encryptedDigest);
    }
}
