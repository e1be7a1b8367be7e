/*
 * Wraps a certificate parsed by BouncyCastle's X.509 factory and delegates each X509Certificate
 * method to it. The constructor does all the parsing, so every getter returns what BouncyCastle
 * decoded. verify with a key alone checks the signature with the BouncyCastle provider object, not
 * a provider looked up by name; the two-argument form uses the named provider instead.
 */
package cn.com.brivotia.jce.provider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * X.509 certificate (SM2 ones too) built from its DER encoding; a bad encoding throws
 * IllegalArgumentException.
 */
public class X509CertificateObjectFX extends X509Certificate
{
    /**
     * Set once in the constructor; every other method reads it.
     */
    private final X509Certificate cert;

    public X509CertificateObjectFX(byte[] encoded)
    {
        try
        {
            // Uses the provider object, not its name, so BouncyCastle need not be registered with
            // Security.
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", InfosecProvider.BC)
                    .generateCertificate(new ByteArrayInputStream(encoded));
        }
        catch (CertificateException e)
        {
            // The checked CertificateException becomes unchecked, so callers can construct without
            // a try block; the cause is kept.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks against the current time; the Date form checks against the given instant instead.
     */
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(date); }
    public int getVersion() { return cert.getVersion(); }
    public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
    /**
     * The Principal returned is the inner certificate's own object, so its concrete type is
     * whatever BouncyCastle builds.
     */
    public Principal getIssuerDN() { return cert.getIssuerDN(); }
    public Principal getSubjectDN() { return cert.getSubjectDN(); }
    public Date getNotBefore() { return cert.getNotBefore(); }
    public Date getNotAfter() { return cert.getNotAfter(); }
    public byte[] getTBSCertificate() throws CertificateEncodingException { return cert.getTBSCertificate(); }
    public byte[] getSignature() { return cert.getSignature(); }
    public String getSigAlgName() { return cert.getSigAlgName(); }
    public String getSigAlgOID() { return cert.getSigAlgOID(); }
    public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
    public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }
    public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }
    /**
     * null when the certificate has no key usage extension, as for any X509Certificate.
     */
    public boolean[] getKeyUsage() { return cert.getKeyUsage(); }
    /**
     * -1 when the certificate is not a CA; otherwise the path length constraint.
     */
    public int getBasicConstraints() { return cert.getBasicConstraints(); }
    /**
     * Certificate's own equals and hashCode compare getEncoded, so a wrapper equals any
     * certificate with the same DER encoding.
     */
    public byte[] getEncoded() throws CertificateEncodingException { return cert.getEncoded(); }
    public PublicKey getPublicKey() { return cert.getPublicKey(); }
    public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }
    public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }
    public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }
    /**
     * Returns the DER-encoded OCTET STRING of the extension, or null when it is absent.
     */
    public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }
    public String toString() { return cert.toString(); }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
            SignatureException
    {
        // Checks the signature with the BouncyCastle provider object, so SM2 signatures are
        // handled by that provider rather than the platform default.
        cert.verify(key, InfosecProvider.BC);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException
    {
        // Looks the provider up by name, so sigProvider must be registered with Security.
        cert.verify(key, sigProvider);
    }
}
