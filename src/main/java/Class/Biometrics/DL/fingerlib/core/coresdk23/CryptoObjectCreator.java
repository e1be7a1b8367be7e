/*
 * Builds the CryptoObject for a fingerprint prompt from an AES/CBC/PKCS7 cipher that is set to
 * encrypt with a key from the Android Keystore. The key needs user authentication and lives under
 * a fixed alias. It is generated the first time and reused after that. The constructor gives its
 * result to the listener synchronously before it returns. That result is null if any step fails.
 */
package Class.Biometrics.DL.fingerlib.core.coresdk23;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * FingerprintManager 的 CryptoObject：Android Keystore 中需用户认证的 AES 密钥初始化的加密器
 */
@TargetApi(23)
class CryptoObjectCreator {
    private static final String KEY_NAME = "crypto_object_fingerprint_key";
    private static final String TAG = "pyhjt_biometrics---";

    interface ICryptoObjectCreateListener {
        void onDataPrepared(FingerprintManager.CryptoObject cryptoObject);
    }

    private FingerprintManager.CryptoObject mCryptoObject;

    CryptoObjectCreator(ICryptoObjectCreateListener listener) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The key is generated only when the alias is missing, so every instance shares one
            // key.
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Initialising the cipher binds the CryptoObject to this key. If it throws, nothing is
            // assigned and the catch below takes over.
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(KEY_NAME, null));
            mCryptoObject = new FingerprintManager.CryptoObject(cipher);
        } catch (Exception e) {
            Log.i(TAG, " Failed to create crypto object, e:" + Log.getStackTraceString(e));
        }
        // The listener is called even after a failure, and it then receives null, so
        // implementations must handle a missing CryptoObject.
        listener.onDataPrepared(mCryptoObject);
    }

    /**
     * Drops this instance's reference only; the key in the keystore is left alone.
     */
    void release() {
        mCryptoObject = null;
    }
}
