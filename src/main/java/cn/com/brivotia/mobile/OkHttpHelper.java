/*
 * Builds an OkHttp client builder whose TLS runs through this library's SSL context, with a trust
 * store made from Base64 certificates and, optionally, client signing and encryption keys read
 * from two PKCS#12 files. Callers set state with the fluent trustCerts and clientCerts methods,
 * then call createBuilder, which uses that state to make the socket factory, trust manager,
 * connection spec and hostname verifier. trustCerts must be set first: with a null array, reading
 * its length throws NullPointerException. Each createBuilder call parses the certificates and key
 * files again.
 */
package cn.com.brivotia.mobile;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.jce.provider.JCESM2PrivateKey;
import cn.com.brivotia.mobile.gm.tls.SSLContextImpl;
import cn.com.brivotia.mobile.gm.tls.SSLSocketFactoryImpl;
import cn.com.brivotia.mobile.gm.tls.crypto.KeyStore;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public class OkHttpHelper {

    /**
     * Client key material: for the signing file and the encryption file, its path, the password
     * that opens the PKCS#12 file and the password that unlocks the private key inside it.
     * trustCerts holds Base64-encoded X.509 certificates.
     */
    private String signPFXPath;
    private String signPFXPasswd;
    private String signKeyPasswd;
    private String encPFXPath;
    private String encPFXPasswd;
    private String encKeyPasswd;
    private String[] trustCerts;

    static {
        // Runs once when the class loads, so the provider lookups by name below can find the
        // provider before any builder is made.
        Security.addProvider(new InfosecProvider());
    }

    private ArrayList<ConnectionSpec> getConnectionSpecs() {
        // One spec copied from MODERN_TLS but narrowed to TLSv1.1 and a single cipher suite; as
        // the only spec handed to OkHttp, nothing else is offered during the handshake.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions("TLSv1.1").cipherSuites("TLS_ECC_WITH_SM4_128_CBC_SM3").build();
        ArrayList<ConnectionSpec> specs = new ArrayList<>();
        specs.add(spec);
        return specs;
    }

    @NotNull
    private SSLSocketFactory getSslSocketFactory() throws Exception {
        SSLContextImpl sslContext = new SSLContextImpl();
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
        // Every entry in trustCerts is decoded and parsed into the trust store; a string that is
        // not a valid certificate makes generateCertificate throw and aborts the whole builder.
        X509Certificate[] certs = new X509Certificate[trustCerts.length];
        for (int i = 0; i < trustCerts.length; i++) {
            InputStream rootCAStream = new ByteArrayInputStream(Base64.decode(trustCerts[i], Base64.NO_WRAP));
            certs[i] = (X509Certificate) cf.generateCertificate(rootCAStream);
        }
        KeyStore trustKeyStore = new KeyStore(certs);
        sslContext.setTrustStore(trustKeyStore);

        // Client authentication is set up only when all six strings are non-empty; if any is null
        // or empty, the context gets just the trust store.
        if (!TextUtils.isEmpty(signPFXPath) && !TextUtils.isEmpty(signPFXPasswd) && !TextUtils.isEmpty(signKeyPasswd)
                && !TextUtils.isEmpty(encPFXPath) && !TextUtils.isEmpty(encPFXPasswd) && !TextUtils.isEmpty(encKeyPasswd)) {
            //签名证书容器
            java.security.KeyStore signKS = java.security.KeyStore.getInstance("PKCS12", InfosecProvider.PROVIDER_NAME);
            InputStream signKSIS = new FileInputStream(signPFXPath);
            signKS.load(signKSIS, signPFXPasswd.toCharArray());
            Enumeration<String> aliases = signKS.aliases();

            Certificate signCert = null;
            byte[] signKey = null;
            // Each private-key entry overwrites signCert and signKey, so with several such entries
            // the last alias enumerated wins; key bytes come from getD only for a
            // JCESM2PrivateKey, otherwise signKey stays null while signCert is still taken.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (signKS.entryInstanceOf(alias, java.security.KeyStore.PrivateKeyEntry.class)) {
                    Key key = signKS.getKey(alias, signKeyPasswd.toCharArray());
                    if (key instanceof JCESM2PrivateKey) {
                        signKey = ((JCESM2PrivateKey) key).getD();
                    }
                    signCert = signKS.getCertificate(alias);
                }
            }
            KeyStore signCertStore = new KeyStore((X509Certificate) signCert, signKey);
            sslContext.setSignStore(signCertStore);
            //加密证书容器
            java.security.KeyStore encKS = java.security.KeyStore.getInstance("PKCS12", InfosecProvider.PROVIDER_NAME);
            InputStream encKSIS = new FileInputStream(encPFXPath);
            encKS.load(encKSIS, encPFXPasswd.toCharArray());
            Enumeration<String> encAliases = encKS.aliases();

            Certificate encCert = null;
            byte[] encKey = null;
            // Same scan as for the signing file: the last private-key entry supplies the
            // encryption certificate and key.
            while (encAliases.hasMoreElements()) {
                String alias = encAliases.nextElement();
                if (encKS.entryInstanceOf(alias, java.security.KeyStore.PrivateKeyEntry.class)) {
                    Key key = encKS.getKey(alias, encKeyPasswd.toCharArray());
                    if (key instanceof JCESM2PrivateKey) {
                        encKey = ((JCESM2PrivateKey) key).getD();
                    }
                    encCert = encKS.getCertificate(alias);
                }
            }
            KeyStore encCertStore = new KeyStore((X509Certificate) encCert, encKey);
            sslContext.setEncStore(encCertStore);
        }
        return new SSLSocketFactoryImpl(sslContext);
    }

    private final class MyX509TrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Parses trustCerts afresh on each call; if the provider is missing or a certificate
            // fails to parse, the stack trace is printed and null is returned instead of a partial
            // array.
            try {
                X509Certificate[] certs = new X509Certificate[trustCerts.length];
                for (int i = 0; i < trustCerts.length; i++) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");
                    InputStream rootCAStream = new ByteArrayInputStream(Base64.decode(trustCerts[i], Base64.NO_WRAP));
                    certs[i] = (X509Certificate) cf.generateCertificate(rootCAStream);
                }
                return certs;
            } catch (CertificateException | NoSuchProviderException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private final class MyHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // Delegates to OkHttp's own verifier, which checks the host name against the
            // certificate presented in the session.
            return okhttp3.internal.tls.OkHostnameVerifier.INSTANCE.verify(s, sslSession);
        }
    }

    public OkHttpClient.Builder createBuilder() throws Exception {
        // getSslSocketFactory runs first and may throw, so no builder is returned when
        // certificates or key files can't be loaded.
        return new OkHttpClient.Builder()
                .sslSocketFactory(getSslSocketFactory(), new MyX509TrustManager())
                .connectionSpecs(getConnectionSpecs())
                .hostnameVerifier(new MyHostNameVerifier());
    }

    /**
     * Stores the six strings unchecked; they are read only when createBuilder runs. Returns this
     * for chaining.
     */
    public OkHttpHelper clientCerts(String signPFXPath, String signPFXPasswd, String signKeyPasswd,
                                    String encPFXPath, String encPFXPasswd, String encKeyPasswd) {
        this.signPFXPath = signPFXPath;
        this.signPFXPasswd = signPFXPasswd;
        this.signKeyPasswd = signKeyPasswd;
        this.encPFXPath = encPFXPath;
        this.encPFXPasswd = encPFXPasswd;
        this.encKeyPasswd = encKeyPasswd;
        return this;
    }

    /**
     * Keeps a reference to the caller's array, so later changes to its elements show up in the
     * next createBuilder call.
     */
    public OkHttpHelper trustCerts(String[] certs) {
        this.trustCerts = certs;
        return this;
    }
}
