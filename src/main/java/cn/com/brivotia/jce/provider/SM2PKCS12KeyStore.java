/*
 * A key-store engine that wraps a BouncyCastle PKCS12 KeyStore and passes each operation straight
 * through, except key lookup. engineGetKey checks whether the key is an EC private key on the SM2
 * curve and, if so, rebuilds it as JCESM2PrivateKey from its scalar and encoding; other keys come
 * back unchanged. KeyStoreExceptions from the inner store become IllegalStateException through
 * call, or IOException in engineStore, because those SPI methods do not declare them. engineLoad
 * must run before other calls, since an unloaded KeyStore throws KeyStoreException, which then
 * surfaces as IllegalStateException.
 */
package cn.com.brivotia.jce.provider;

import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;

import org.bouncycastle.jce.interfaces.ECPrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * BouncyCastle's PKCS12 key store; SM2 private keys come out as JCESM2PrivateKey.
 */
public class SM2PKCS12KeyStore extends KeyStoreSpi
{
    /**
     * Each engine owns its own inner store, bound to the provider object shared through
     * InfosecProvider.BC.
     */
    private final KeyStore store;

    public SM2PKCS12KeyStore() throws KeyStoreException
    {
        // Passing the provider object, not its name, means BouncyCastle need not be registered
        // with Security.
        store = KeyStore.getInstance("PKCS12", InfosecProvider.BC);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        try
        {
            Key key = store.getKey(alias, password);
            // A null key from a missing alias, non-EC keys and EC keys on other curves all fail
            // this test and are returned as they are.
            if (key instanceof ECPrivateKey && ((ECPrivateKey) key).getParameters().getCurve().equals(SM2Impl.DOMAIN.getCurve()))
            {
                // The BouncyCastle key's scalar and PKCS#8 encoding are carried over, so
                // getEncoded on the result matches the stored key.
                return new JCESM2PrivateKey(((ECPrivateKey) key).getD(), key.getEncoded());
            }
            return key;
        }
        catch (KeyStoreException e)
        {
            // engineGetKey declares no KeyStoreException, so an unloaded store is reported as
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        return call(() -> store.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias)
    {
        return call(() -> store.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias)
    {
        return call(() -> store.getCreationDate(alias));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
    {
        // The setters, engineDeleteEntry and engineLoad declare the inner store's exceptions, so
        // they pass them through unchanged.
        store.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
    {
        store.setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        store.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        store.deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases()
    {
        return call(store::aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias)
    {
        return call(() -> store.containsAlias(alias));
    }

    @Override
    public int engineSize()
    {
        return call(store::size);
    }

    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        return call(() -> store.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        return call(() -> store.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        return call(() -> store.getCertificateAlias(cert));
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        try
        {
            store.store(stream, password);
        }
        catch (KeyStoreException e)
        {
            // engineStore may throw only IOException and the crypto exceptions, so
            // KeyStoreException is wrapped in IOException with its cause kept.
            throw new IOException(e);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        store.load(stream, password);
    }

    /**
     * A custom interface is needed because Supplier cannot throw the checked KeyStoreException.
     */
    private interface StoreCall<T>
    {
        T run() throws KeyStoreException;
    }

    /**
     * Runs a store call and turns KeyStoreException into IllegalStateException with the cause
     * kept, for SPI methods that declare no checked exceptions.
     */
    private static <T> T call(StoreCall<T> call)
    {
        try
        {
            return call.run();
        }
        catch (KeyStoreException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
