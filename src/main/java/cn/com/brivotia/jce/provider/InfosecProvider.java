package cn.com.brivotia.jce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;

/**
 * The "INFOSEC" provider: the algorithms of BouncyCastle (SM2, SM3, SM4 and the standard ones), with
 * a PKCS12 key store that hands SM2 private keys out as JCESM2PrivateKey.
 */
public final class InfosecProvider extends Provider
{
    public static final String PROVIDER_NAME = "INFOSEC";

    /**
     * One shared instance, also used by the key store and certificate classes in this package.
     */
    static final Provider BC = new BouncyCastleProvider();

    public static final String BC_VERSION = String.valueOf(BC.getVersion());

    public InfosecProvider()
    {
        super(PROVIDER_NAME, 1.0, "INFOSEC provider (SM2/SM3/SM4)");
        putAll(BC);
        // Must come after putAll, which copies BC's own KeyStore.PKCS12 entry that this line
        // replaces.
        put("KeyStore.PKCS12", SM2PKCS12KeyStore.class.getName());
    }
}
