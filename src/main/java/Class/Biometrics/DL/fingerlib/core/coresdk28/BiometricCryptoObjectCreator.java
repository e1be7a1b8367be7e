/*
 * Builds the cryptographic object that a biometric prompt on API 28 can bind to. The constructor
 * looks up the Android keystore, an AES key generator and an AES/CBC/PKCS7 cipher, then wraps the
 * cipher in a BiometricPrompt.CryptoObject only if all three lookups succeed. It next generates
 * the key and initializes the cipher for encryption. Any failure along the way is logged and
 * swallowed, so the listener is always called, possibly with a null crypto object.
 */
package Class.Biometrics.DL.fingerlib.core.coresdk28;

import android.annotation.TargetApi;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@TargetApi(28)
class BiometricCryptoObjectCreator {
    /**
     * Alias shared by createKey, which stores a newly generated key under it, and initCipher,
     * which reads that key back; each generation replaces the key already held under this alias.
     */
    private static final String KEY_NAME = "crypto_object_fingerprint_key";
    private Cipher mCipher;
    private KeyGenerator mKeyGenerator;
    private KeyStore mKeyStore;
    private BiometricPrompt.CryptoObject mCryptoObject;
    private String TAG = "pyhjt_biometrics---";

    /**
     * The crypto object holds the same Cipher instance that prepareData initializes afterwards, so
     * it is usable only once that later step succeeds. If any provider returned null,
     * getCryptoObject stays null and no key is generated.
     */
    BiometricCryptoObjectCreator(BiometricCryptoObjectCreateListener listener) {
        mKeyStore = providesKeystore();
        mKeyGenerator = providesKeyGenerator();
        mCipher = providesCipher(mKeyStore);
        if (mKeyStore != null && mKeyGenerator != null && mCipher != null) {
            mCryptoObject = new BiometricPrompt.CryptoObject(mCipher);
        }
        prepareData(listener);
    }

    /**
     * The keystore must be loaded before the key generator is used. Because the key requires user
     * authentication, the cipher can only be used through an authenticated biometric operation.
     * Any checked failure is rethrown unchecked, and prepareData catches it.
     */
    private void createKey() {
        try {
            mKeyStore.load(null);
            mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            Log.i(TAG, " Failed to createKey, e:" + Log.getStackTraceString(exc));
            throw new RuntimeException(exc);
        }
    }

    /**
     * Returns false when the stored key has been permanently invalidated, so the caller can only
     * log it. Every other keystore or key error becomes a RuntimeException.
     */
    private boolean initCipher() {
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.i(TAG, " Failed to initCipher, e:" + Log.getStackTraceString(e));
            return false;
        } catch (KeyStoreException | java.security.cert.CertificateException
                | UnrecoverableKeyException | IOException | NoSuchAlgorithmException
                | InvalidKeyException e) {
            Log.i(TAG, " Failed to initCipher, e :" + Log.getStackTraceString(e));
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * All three providers return null on any Throwable instead of failing, and the constructor
     * checks for null before building the crypto object.
     */
    private static Cipher providesCipher(KeyStore keystore) {
        try {
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static KeyGenerator providesKeyGenerator() {
        try {
            return KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static KeyStore providesKeystore() {
        try {
            return KeyStore.getInstance("AndroidKeyStore");
        } catch (Throwable ignored) {
        }
        return null;
    }

    BiometricPrompt.CryptoObject getCryptoObject() {
        return mCryptoObject;
    }

    /**
     * Sets up the key and cipher only when the crypto object exists. Exceptions from createKey or
     * initCipher are logged here, so the listener below still runs even when the cipher was never
     * initialized.
     */
    private void prepareData(BiometricCryptoObjectCreateListener listener) {
        try {
            if (mCryptoObject != null) {
                createKey();
                if (!initCipher()) {
                    Log.i(TAG, "Failed to init Cipher.");
                }
            }
        } catch (Exception e) {
            Log.i(TAG, " Failed to init Cipher, e:" + Log.getStackTraceString(e));
        }
        if (listener != null) {
            listener.onDataPrepared(mCryptoObject);
        }
    }

    /**
     * Drops the cipher, crypto object and keystore references, after which getCryptoObject returns
     * null.
     */
    void release() {
        mCipher = null;
        mCryptoObject = null;
        mKeyStore = null;
    }

    public interface BiometricCryptoObjectCreateListener {
        void onDataPrepared(BiometricPrompt.CryptoObject cryptoObject);
    }
}
