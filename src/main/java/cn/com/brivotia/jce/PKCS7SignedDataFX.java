/*
 * Gives read access to a PKCS#7 SignedData encoding and verifies its signature, using a fast
 * parser that records byte offsets into the original array instead of building a full object tree.
 * The constructor runs the parser once; each getter then slices the needed bytes out of the kept
 * encoding on first use and caches the result in the inherited fields. verify() combines the
 * digest, signer certificate and content getters to check the signature. reset() is the only path
 * that falls back to the slower full parse in the parent class, and it does so at most once.
 */
package cn.com.brivotia.jce;

import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERInputStream;
import cn.com.brivotia.asn1.DERObject;
import cn.com.brivotia.asn1.DERTaggedObject;
import cn.com.brivotia.jce.provider.X509CRLObjectFX;
import cn.com.brivotia.jce.provider.X509CertificateObjectFX;
import cn.com.brivotia.jce.provider.fastparser.DerUtil;
import cn.com.brivotia.jce.provider.fastparser.FastPkcs7;
import cn.com.brivotia.jce.provider.fastparser.Item;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

public class PKCS7SignedDataFX extends PKCS7SignedData
{
    /**
     * Kept as given, not copied; every Item offset returned by the parser indexes into this array,
     * so it must not be changed after construction.
     */
    byte[] encoded = null;

    FastPkcs7 parser = null;

    String providerName = "";

    /**
     * Guards the parent-class parse so repeated reset() calls do not parse the encoding again.
     */
    boolean initialized = false;

    public PKCS7SignedDataFX(byte[] encoded) throws SecurityException, CRLException, InvalidKeyException, CertificateException, NoSuchProviderException,
            NoSuchAlgorithmException
    {
        // Delegates to the two-argument constructor with the fixed provider name "INFOSEC".
        this(encoded, "INFOSEC");
    }

    /**
     * Reads the issuer Name from a TBSCertificate encoding. When the first element is a tagged
     * object (the explicit version field), every later field shifts by one, so the issuer is at
     * index 3; otherwise it is at index 2. Read failures are raised as an Error.
     */
    private DERObject getIssuer(byte[] tbsCert)
    {
        DERObject entry = null;
        try
        {
            DERInputStream dIn = new DERInputStream(new ByteArrayInputStream(tbsCert));
            ASN1Sequence s = (DERConstructedSequence) dIn.readObject();

            if (s.getObjectAt(0) instanceof DERTaggedObject)
            {
                entry = (DERObject) s.getObjectAt(3);
            }
            else
            {
                entry = (DERObject) s.getObjectAt(2);
            }

        }
        catch (java.io.IOException e)
        {
            throw new Error("IOException reading from ByteArray: " + e);
        }

        return entry;
    }

    // 调用此方法创建各个成员变量，比构造函数方法要慢
    private void invokedOldConstructMethod() throws SecurityException, CRLException, InvalidKeyException, CertificateException,
            NoSuchProviderException, NoSuchAlgorithmException
    {

        // Once set, later calls return at once, so the parent parse runs at most once per
        // instance.
        if (initialized)
        {
            return;
        }
        super.parse(encoded, providerName);

        initialized = true;
    }

    /**
     * @return Returns the CRLs.
     */
    @Override
    public Collection getCRLs()
    {
        // An empty cached list is treated like a missing one, so a signed data without CRLs asks
        // the parser again on every call.
        if (crlList == null || crlList.size() == 0)
        {
            ArrayList crls = parser.getCrls();

            crlList = new ArrayList();
            for (int i = 0; i < crls.size(); i++)
            {
                Item item = (Item) crls.get(i);
                // The slice starts tagsize bytes before the content offset so that the tag and
                // length header are included. For example, offset 100, tagsize 4 and length 50
                // copy bytes 96 to 149, 54 bytes in all.
                byte[] tbsCrl = new byte[item.length + item.tagsize];
                System.arraycopy(encoded, item.offset - item.tagsize, tbsCrl, 0, item.length + item.tagsize);
                try
                {
                    crlList.add(new X509CRLObjectFX(tbsCrl));
                }
                catch (CRLException e)
                {
                    // A CRL that fails to decode is printed and skipped, so the returned
                    // collection can hold fewer entries than the parser found.
                    e.printStackTrace();
                }
            }
        }
        return crlList;
    }

    /**
     * @return Returns the certificates.
     */
    @Override
    public Certificate[] getCertificates()
    {
        if (certificateList == null || certificateList.size() == 0)
        {
            ArrayList certs = parser.getCerts();
            certificateList = new ArrayList();
            for (int i = 0; i < certs.size(); i++)
            {
                Item item = (Item) certs.get(i);

                byte[] encodedCert = new byte[item.length + item.tagsize];
                System.arraycopy(encoded, item.offset - item.tagsize, encodedCert, 0, item.length + item.tagsize);
                certificateList.add(new X509CertificateObjectFX(encodedCert));
            }

        }
        // A new array is built on each call, but the certificate objects in it are the cached
        // ones.
        return (X509Certificate[]) certificateList.toArray(new X509Certificate[0]);
    }

    /**
     * @return Returns the content data.
     */
    @Override
    public byte[] getContentData()
    {
        if (contentData == null)
        {
            Item contentInfo = parser.getRawData();
            contentData = DerUtil.getItemData(encoded, contentInfo);
        }
        return contentData;
    }

    /**
     * @return Returns the digestAlgorithm.
     */
    @Override
    public String getDigestAlgorithm()
    {
        // Both values come back as dotted OIDs; any OID not matched below is passed through
        // unchanged, which yields a name like "1.2.3with1.2.4".
        String digestAlgorithm = parser.getDigestAlgorithm();
        String digestEncryptionAlgorithm = parser.getDigestEncryptionAlgorithm();

        if (digestAlgorithm.equals("1.2.840.113549.2.5"))
        {
            digestAlgorithm = "MD5";
        }
        else if (digestAlgorithm.equals("1.2.840.113549.2.2"))
        {
            digestAlgorithm = "MD2";
        }
        else if (digestAlgorithm.equals("1.3.14.3.2.26"))
        {
            digestAlgorithm = "SHA1";
        }
        else if (digestAlgorithm.equals("2.16.840.1.101.3.4.2.1"))
        {
            digestAlgorithm = "SHA256";
        }
        else if (digestAlgorithm.equals("2.16.840.1.101.3.4.2.2"))
        {
            digestAlgorithm = "SHA384";
        }
        else if (digestAlgorithm.equals("2.16.840.1.101.3.4.2.3"))
        {
            digestAlgorithm = "SHA512";
        }
        else if (digestAlgorithm.equals("2.16.840.1.101.3.4.2.4"))
        {
            digestAlgorithm = "SHA224";
        }

        if (digestEncryptionAlgorithm.equals("1.2.840.113549.1.1.1"))
        {
            digestEncryptionAlgorithm = "RSA";
        }
        else if (digestEncryptionAlgorithm.equals("1.2.840.10040.4.1"))
        {
            digestEncryptionAlgorithm = "DSA";
        }
        else if (digestEncryptionAlgorithm.matches("1\\.2\\.840\\.113549\\.1\\.1\\.1[1-4]"))
        {
            // sha224/256/384/512WithRSAEncryption
            digestEncryptionAlgorithm = "RSA";
        }

        // Joins the two parts into a JCA-style name, for example "SHA256" and "RSA" give
        // "SHA256withRSA".
        return digestAlgorithm + "with" + digestEncryptionAlgorithm;
    }

    /**
     * @return Returns the encoded.
     */
    @Override
    public byte[] getEncoded()
    {
        return encoded;
    }

    /**
     * @return Returns the signing certificate.
     */
    @Override
    public X509Certificate getSigningCertificate()
    {
        if (signingCert == null)
        {
            Item signingCertItem = parser.getSignCert();
            byte[] cert = DerUtil.getItemDataAndTag(encoded, signingCertItem);
            signingCert = new X509CertificateObjectFX(cert);
        }
        return signingCert;
    }

    /**
     * @return Returns the signingInfoVersion.
     */
    @Override
    public int getSigningInfoVersion()
    {
        // Re-read from the parser on every call, overwriting the inherited field.
        signingInfoVersion = parser.getSignInfoVersion();
        return signingInfoVersion;
    }

    /**
     * @return Returns the version.
     */
    @Override
    public int getVersion()
    {
        version = parser.getVersion();
        return version;
    }

    @Override
    public void reset()
    {
        try
        {
            // Forces the full parse first; any checked failure is wrapped in a RuntimeException
            // holding only its text.
            invokedOldConstructMethod();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }

        try
        {
            // With no private key the signature is set up for verification with the signer
            // certificate's public key, otherwise for signing. A null signature or signingCert
            // here ends in the RuntimeException below.
            if (privateKey == null)
                signature.initVerify(signingCert.getPublicKey());
            else
                signature.initSign(privateKey);
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception.toString());
        }
    }

    @Override
    public boolean verify() throws SignatureException
    {
        if (encryptedDigest == null)
        {
            // The signature value is extracted once and kept for later calls.
            Item digest = parser.getDigest();
            encryptedDigest = DerUtil.getItemData(encoded, digest);
        }

        try
        {
            // A fresh Signature is created on every call from the mapped algorithm name and the
            // provider given at construction, so an earlier reset() has no effect here.
            signature = Signature.getInstance(getDigestAlgorithm(), providerName);
            signingCert = getSigningCertificate();
            signature.initVerify(signingCert.getPublicKey());
        }
        catch (InvalidKeyException e)
        {
            throw new SignatureException(e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SignatureException(e.toString());
        }
        catch (NoSuchProviderException e)
        {
            throw new SignatureException(e.toString());
        }

        // The signature covers the encapsulated content.
        signature.update(getContentData());
        return signature.verify(encryptedDigest);
    }

    /**
     * Parsing happens here, so a malformed encoding fails at construction rather than in a getter.
     */
    public PKCS7SignedDataFX(byte[] encoded, String providerName) throws SecurityException, CRLException, InvalidKeyException, CertificateException,
            NoSuchProviderException, NoSuchAlgorithmException
    {
        parser = new FastPkcs7();

        parser.pkcs7SignedData(encoded);

        this.providerName = providerName;

        this.encoded = encoded;
    }

    /**
     * Both defaults return the empty string.
     */
    String getDefaultProvider()
    {
        return "";
    }

    String getDefaultAlgorithm()
    {
        return "";
    }
}
