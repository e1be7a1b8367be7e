/*
 * Builds a Base64, DER-encoded PKCS#7-style enveloped message for one recipient certificate. A
 * random 16-byte key and 16-byte IV are drawn, the key is SM2-encrypted to the certificate's
 * public key, and the data is SM4-CBC-encrypted with that key and IV. The recipient record (issuer
 * and serial, key algorithm, encrypted key) and the encrypted-content record (content type,
 * algorithm with IV, ciphertext) are nested into an envelope sequence, which is then wrapped under
 * an outer content-type identifier.
 */
package cn.com.brivotia.mobile.algorithm;

import android.util.Base64;

import cn.com.brivotia.asn1.ASN1Object;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERConstructedSequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObject;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DEROctetString;
import cn.com.brivotia.asn1.DEROutputStream;
import cn.com.brivotia.asn1.DERSet;
import cn.com.brivotia.asn1.DERTaggedObject;
import cn.com.brivotia.asn1.pkcs.IssuerAndSerialNumber;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.X509Name;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.spec.IvParameterSpec;

public class PKCS7EnvelopUtil {

    public static String generateEnvelop(byte[] dataBuffer, String cert) throws IOException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(Base64.decode(cert, Base64.NO_WRAP)));
        DERInteger version = new DERInteger(0);
        DERInteger versionInfo = new DERInteger(0);
        X509Certificate oldCert = (X509Certificate) certificate;
        // Identifies the recipient by re-parsing the certificate's DER-encoded issuer name into an
        // X509Name and pairing it with the serial number.
        IssuerAndSerialNumber issAndSer = new IssuerAndSerialNumber(new X509Name((ASN1Sequence) ASN1Object.fromByteArray(oldCert.getIssuerX500Principal().getEncoded())), new DERInteger(oldCert.getSerialNumber()));
        AlgorithmIdentifier pubKeyAlg = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.156.10197.1.301.3"), null);
        Random random = new SecureRandom();
        byte[] secKey = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(secKey);
        random.nextBytes(iv);
        byte[] pubkeyByte = certificate.getPublicKey().getEncoded();
        // Keeps only the last 65 bytes of the encoded public key, the exact length SM2.encrypt
        // accepts; any other length there makes it return null.
        byte[] pubKeyData = Arrays.copyOfRange(pubkeyByte, pubkeyByte.length - 65, pubkeyByte.length);
        byte[] secKeyEnc = new SM2().encrypt(secKey, pubKeyData);
        DEROctetString encryptedKey = new DEROctetString(secKeyEnc);
        DERConstructedSequence rSequence = new DERConstructedSequence();
        rSequence.addObject(versionInfo);
        rSequence.addObject(issAndSer);
        rSequence.addObject(pubKeyAlg);
        rSequence.addObject(encryptedKey);
        DERSet recipientInfos = new DERSet(rSequence);
        DERObjectIdentifier p7data = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.1");
        AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.156.10197.1.104.2"), new DEROctetString(iv));
        IvParameterSpec ivParameterSpec = null;
        // The IV is read back from the algorithm identifier just built, so the cipher uses the
        // same bytes that are written into the envelope.
        DERObject symAlgPara = (DERObject) encryptionAlgorithm.getParameters();
        if (symAlgPara != null) {
            iv = ((DEROctetString) symAlgPara).getOctets();
            ivParameterSpec = new IvParameterSpec(iv);
        }
        byte[] p7encData = new SM4().encryptCBC(dataBuffer, secKey, ivParameterSpec.getIV());
        // The ciphertext goes under an implicit context tag 0, whereas the envelope below is
        // wrapped with an explicit tag 0.
        DERTaggedObject cont = new DERTaggedObject(false, 0, new DEROctetString(p7encData));
        DERConstructedSequence p7dataSeq = new DERConstructedSequence();
        p7dataSeq.addObject(p7data);
        p7dataSeq.addObject(encryptionAlgorithm);
        p7dataSeq.addObject(cont);
        DERConstructedSequence p7EnvelopeSeq = new DERConstructedSequence();
        p7EnvelopeSeq.addObject(version);
        p7EnvelopeSeq.addObject(recipientInfos);
        p7EnvelopeSeq.addObject(p7dataSeq);
        DERConstructedSequence p7 = new DERConstructedSequence();
        DERObjectIdentifier p7OID = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.3");
        p7.addObject(p7OID);
        DERTaggedObject p7EnvelopeContent = new DERTaggedObject(true, 0, p7EnvelopeSeq);
        p7.addObject(p7EnvelopeContent);
        // DER-encodes the whole structure into memory and returns it as Base64 without line
        // breaks.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DEROutputStream derOut = new DEROutputStream(bs);
        derOut.writeObject(p7);
        return Base64.encodeToString(bs.toByteArray(), Base64.NO_WRAP);
    }
}
