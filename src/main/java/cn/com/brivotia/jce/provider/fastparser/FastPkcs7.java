/*
 * pkcs7SignedData walks the ContentInfo, SignedData and first SignerInfo in fixed DER order. It
 * stores Items for the content, each certificate and CRL, and the signer's issuer, serial and
 * encrypted digest, and it decodes the versions and the two algorithm OIDs. Every Item is
 * meaningful only against the kept array, and getSignCert reads that array again to match
 * certificates. Call pkcs7SignedData first; before that, Items are null and the lists are empty. A
 * second call appends to the same certificate and CRL lists.
 */
package cn.com.brivotia.jce.provider.fastparser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Indexes a DER PKCS#7 ContentInfo holding SignedData without building objects: every part is an
 * Item into the encoded bytes.
 */
public class FastPkcs7
{
    /**
     * The array that all Items point into; set at the start of pkcs7SignedData and not copied.
     */
    private byte[] enc;

    private int version;

    private int signInfoVersion;

    /**
     * Items of whole certificate elements (raw list of Item), in encoding order.
     */
    private final ArrayList certs = new ArrayList();

    private final ArrayList crls = new ArrayList();

    /**
     * Items of the content OCTET STRING; null when the inner ContentInfo has no content.
     */
    private Item rawData;

    /**
     * Item of the signer's issuer Name; getSignCert compares it with each certificate's issuer,
     * header included.
     */
    private Item issuer;

    /**
     * Item of the signer's serial INTEGER; getSignCert compares its content bytes.
     */
    private Item serial;

    private Item digest;

    private String digestAlgorithm;

    private String digestEncryptionAlgorithm;

    public void pkcs7SignedData(byte[] encoded) throws SecurityException
    {
        enc = encoded;
        try
        {
            // Header of the outer SEQUENCE; its offset is where the contentType OID starts.
            Item contentInfo = DerUtil.readItem(enc, 0);
            Item type = DerUtil.readItem(enc, contentInfo.offset);
            // Dotted form of the PKCS#7 signedData content type.
            if (!"1.2.840.113549.1.7.2".equals(oid(type)))
            {
                throw new SecurityException("Not a valid PKCS#7 object - not a SignedData object");
            }
            // Skips the [0] explicit wrapper after the type to reach the SignedData SEQUENCE.
            Item signedData = DerUtil.readItem(enc, DerUtil.readItem(enc, end(type)).offset);
            Item versionItem = DerUtil.readItem(enc, signedData.offset);
            version = new BigInteger(DerUtil.getItemData(enc, versionItem)).intValue();
            // Skips the digestAlgorithms SET that follows the version to reach the inner
            // ContentInfo.
            Item content = DerUtil.readItem(enc, end(DerUtil.readItem(enc, end(versionItem))));
            Item contentType = DerUtil.readItem(enc, content.offset);
            // Content is present only if bytes remain inside the inner ContentInfo after its type;
            // rawData is then the OCTET STRING inside the [0] wrapper.
            if (end(contentType) < end(content))
            {
                rawData = DerUtil.readItem(enc, DerUtil.readItem(enc, end(contentType)).offset);
            }

            Item next = DerUtil.readItem(enc, end(content));
            // Optional [0] certificates and [1] CRLs are tested in that order; after each, next
            // moves on, so it ends at the signerInfos SET.
            if (DerUtil.getTag(enc, next) == 0xa0)
            {
                children(next, certs);
                next = DerUtil.readItem(enc, end(next));
            }
            if (DerUtil.getTag(enc, next) == 0xa1)
            {
                children(next, crls);
                next = DerUtil.readItem(enc, end(next));
            }

            // Only the first SignerInfo in the SET is read.
            Item signerInfo = DerUtil.readItem(enc, next.offset);
            Item signerVersion = DerUtil.readItem(enc, signerInfo.offset);
            signInfoVersion = new BigInteger(DerUtil.getItemData(enc, signerVersion)).intValue();
            Item issuerAndSerial = DerUtil.readItem(enc, end(signerVersion));
            issuer = DerUtil.readItem(enc, issuerAndSerial.offset);
            serial = DerUtil.readItem(enc, end(issuer));
            Item digestAlg = DerUtil.readItem(enc, end(issuerAndSerial));
            digestAlgorithm = oid(DerUtil.readItem(enc, digestAlg.offset));
            Item item = DerUtil.readItem(enc, end(digestAlg));
            // Skips optional authenticated attributes [0] to reach the digest encryption
            // AlgorithmIdentifier.
            if (DerUtil.getTag(enc, item) == 0xa0)
            {
                item = DerUtil.readItem(enc, end(item));
            }
            digestEncryptionAlgorithm = oid(DerUtil.readItem(enc, item.offset));
            // The element after the encryption algorithm is the encryptedDigest OCTET STRING.
            digest = DerUtil.readItem(enc, end(item));
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // Any out-of-range read, including a bad length from DerUtil, becomes
            // SecurityException; fields set before the failure keep their values.
            throw new SecurityException("can't decode PKCS7SignedData object");
        }
    }

    private static int end(Item item)
    {
        return item.offset + item.length;
    }

    /**
     * Adds each directly nested element of parent in order, without descending into them.
     */
    private void children(Item parent, ArrayList out)
    {
        for (int pos = parent.offset; pos < end(parent); )
        {
            Item child = DerUtil.readItem(enc, pos);
            out.add(child);
            pos = end(child);
        }
    }

    /**
     * Decodes base-128 subidentifiers. For bytes 2a 86 48: 42 splits into "1.2", then (6<<7)|0x48
     * = 840 gives "1.2.840".
     */
    private String oid(Item item)
    {
        StringBuilder sb = new StringBuilder();
        long value = 0;
        for (int i = item.offset; i < end(item); i++)
        {
            value = (value << 7) | (enc[i] & 0x7f);
            if ((enc[i] & 0x80) == 0)
            {
                if (sb.length() == 0)
                {
                    // The first arc is capped at 2, so any value of 80 or more becomes 2 followed
                    // by value minus 80.
                    long first = Math.min(value / 40, 2);
                    sb.append(first).append('.').append(value - first * 40);
                }
                else
                {
                    sb.append('.').append(value);
                }
                value = 0;
            }
        }
        return sb.toString();
    }

    public ArrayList getCerts()
    {
        return certs;
    }

    public ArrayList getCrls()
    {
        return crls;
    }

    public Item getRawData()
    {
        return rawData;
    }

    public String getDigestAlgorithm()
    {
        return digestAlgorithm;
    }

    public String getDigestEncryptionAlgorithm()
    {
        return digestEncryptionAlgorithm;
    }

    /** The certificate whose issuer and serial number are the signer's. */
    public Item getSignCert()
    {
        for (Object o : certs)
        {
            Item cert = (Item) o;
            // Enters the certificate, then its tbsCertificate, and reads the first field; if that
            // is the [0] version, it moves on to serialNumber.
            Item field = DerUtil.readItem(enc, DerUtil.readItem(enc, cert.offset).offset);
            if (DerUtil.getTag(enc, field) == 0xa0)
            {
                field = DerUtil.readItem(enc, end(field));
            }
            // Skips the signature AlgorithmIdentifier after the serial to reach the issuer Name.
            Item certIssuer = DerUtil.readItem(enc, end(DerUtil.readItem(enc, end(field))));
            // Serials are compared by content bytes and issuers with their headers, both byte for
            // byte against the signer's.
            if (Arrays.equals(DerUtil.getItemData(enc, field), DerUtil.getItemData(enc, serial))
                    && Arrays.equals(DerUtil.getItemDataAndTag(enc, certIssuer), DerUtil.getItemDataAndTag(enc, issuer)))
            {
                return cert;
            }
        }
        // null when no certificate matches or none are embedded.
        return null;
    }

    public int getSignInfoVersion()
    {
        return signInfoVersion;
    }

    public int getVersion()
    {
        return version;
    }

    public Item getDigest()
    {
        return digest;
    }
}
