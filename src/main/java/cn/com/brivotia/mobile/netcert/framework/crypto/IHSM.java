/*
 * Interface for a cryptographic device that sets the allowed GM symmetric algorithms and verifies
 * a signature from a public key, algorithm name and signer id.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

import java.security.PublicKey;

/**
 * 加密机接口
 */
public interface IHSM {

    void setSupportedSymAlg_GM(String[] supportedSymAlgs);

    boolean verify(byte[] inData, byte[] sig, PublicKey pukKey, String signAlg, String id) throws CryptoException;
}
