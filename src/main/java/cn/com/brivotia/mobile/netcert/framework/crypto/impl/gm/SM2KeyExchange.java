/*
 * Derives a shared session key by SM2 key agreement through Bouncy Castle. The client and server
 * entry points differ only in the initiator flag. Both reduce to calculate, which pairs this
 * side's fixed and ephemeral private keys with the peer's two public keys and both identities.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm;

import java.util.Arrays;

import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;

/**
 * SM2密钥交换（GB/T 32918.3）：本方以加密密钥为固定密钥、以临时密钥为临时密钥；对方的公钥为其固定（加密）
 * 公钥与临时公钥相接（各65字节）。随机数不参与计算。
 */
public class SM2KeyExchange {

    /**
     * peerKeys must be at least 130 bytes: bytes 0 to 64 hold the peer's fixed public point and
     * bytes 65 to 129 its ephemeral point, each as 04||x||y. keyLen is in bytes, so a keyLen of 16
     * asks the library for 128 bits.
     */
    private static byte[] calculate(boolean initiator, byte[] ownEncPri, byte[] ownEphPri, byte[] ownId, byte[] peerKeys, byte[] peerId, int keyLen) {
        org.bouncycastle.crypto.agreement.SM2KeyExchange exchange = new org.bouncycastle.crypto.agreement.SM2KeyExchange();
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(initiator, SM2Impl.privateKey(ownEncPri), SM2Impl.privateKey(ownEphPri)), ownId));
        return exchange.calculateKey(keyLen * 8, new ParametersWithID(new SM2KeyExchangePublicParameters(
                SM2Impl.publicKey(Arrays.copyOf(peerKeys, 65)), SM2Impl.publicKey(Arrays.copyOfRange(peerKeys, 65, 130))), peerId));
    }

    public static byte[] genSessionKeyClient(byte[] clientRandom, byte[] serverKeys, byte[] ownEphPub, byte[] ownEncPub, byte[] ownEphPri,
                                             byte[] ownEncPri, byte[] ownId, byte[] peerId, int keyLen) {
        // true marks this side as the initiator; the two sides must take opposite roles, or their
        // keys will not match.
        return calculate(true, ownEncPri, ownEphPri, ownId, serverKeys, peerId, keyLen);
    }

    public static byte[] genSessionKeyServer(byte[] ownEphPri, byte[] ownEphPub, byte[] ownEncPri, byte[] serverRandom, byte[] ownEncPub,
                                             byte[] clientKeys, byte[] ownId, byte[] peerId, int keyLen) {
        return calculate(false, ownEncPri, ownEphPri, ownId, clientKeys, peerId, keyLen);
    }
}
