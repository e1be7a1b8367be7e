/*
 * Generates an SM2 key pair on construction, then derives a 48-byte session key from several
 * inputs: that pair, a second enc key pair supplied through the setters, the peer's random and the
 * peer's public key. The client and server paths call the matching SM2KeyExchange method with the
 * same two IDs built from the "TLS_KEY_EX" label. The client passes the verify id first and the
 * server passes the sign id first.
 */
package cn.com.brivotia.mobile.gm.tls;

import cn.com.brivotia.mobile.netcert.framework.crypto.SM2Id;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Impl;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2KeyExchange;

final class ECDHCrypt {

    private byte[] prikey;
    private byte[] pubkey;

    private byte[] encPriKey;
    private byte[] encPubKey;

    ECDHCrypt() {
        try {
            byte[] priKey = new byte[32];
            byte[] pubKey = new byte[65];
            SM2Impl.genKeyPair(priKey, pubKey);
            this.pubkey = pubKey;
            this.prikey = priKey;
        } catch (Throwable e) {
            throw new RuntimeException("Could not generate DH keypair", e);
        }
    }



    byte[] deriveClientSessionKey(ProtocolVersion ver, byte[] clientRandom,  byte[] serverPublicKey) {

        // Set both enc keys through the setters before calling this, or null is passed in their
        // place. The 48 asks for a 48-byte result, the size of a TLS master secret.
        byte[] session = SM2KeyExchange.genSessionKeyClient(clientRandom, serverPublicKey, this.pubkey, this.encPubKey, this.prikey,
                this.encPriKey, SM2Id.getVerifyId("TLS_KEY_EX").getBytes(), SM2Id.getSignId("TLS_KEY_EX").getBytes(), 48);
        return session;
    }

    byte[] deriveServerSessionKey(ProtocolVersion ver, byte[] serverRandom,  byte[] clientPublicKey) {

        byte[] session = SM2KeyExchange.genSessionKeyServer(this.prikey, this.pubkey, this.encPriKey, serverRandom, this.encPubKey, clientPublicKey, SM2Id.getSignId("TLS_KEY_EX").getBytes(), SM2Id.getVerifyId("TLS_KEY_EX").getBytes(), 48);
        return session;
    }

    byte[] getEncPriKey() {
        return encPriKey;
    }

    byte[] getEncPubKey() {
        return encPubKey;
    }


    /**
     * Returns the stored array itself, so writes by a caller change the key that later derivations
     * use.
     */
    byte[] getPubkey() {
        return pubkey;
    }

    void setEncPriKey(byte[] encPriKey) {
        this.encPriKey = encPriKey;
    }

    void setEncPubKey(byte[] encPubKey) {
        this.encPubKey = encPubKey;
    }
}
