package cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm;

import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;

/**
 * SM2密钥交换（GB/T 32918.3）：本方以加密密钥为固定密钥、以临时密钥为临时密钥，对方只给出一个公钥，
 * 作对方的固定公钥和临时公钥。双方的加密密钥都取其临时密钥时，两端得到同一会话密钥。随机数不参与计算。
 */
public class SM2KeyExchange {

    private static byte[] calculate(boolean initiator, byte[] ownEncPri, byte[] ownEphPri, byte[] ownId, byte[] peerPub, byte[] peerId, int keyLen) {
        org.bouncycastle.crypto.agreement.SM2KeyExchange exchange = new org.bouncycastle.crypto.agreement.SM2KeyExchange();
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(initiator, SM2Impl.privateKey(ownEncPri), SM2Impl.privateKey(ownEphPri)), ownId));
        return exchange.calculateKey(keyLen * 8, new ParametersWithID(new SM2KeyExchangePublicParameters(SM2Impl.publicKey(peerPub), SM2Impl.publicKey(peerPub)), peerId));
    }

    public static byte[] genSessionKeyClient(byte[] clientRandom, byte[] serverPub, byte[] ownEphPub, byte[] ownEncPub, byte[] ownEphPri,
                                             byte[] ownEncPri, byte[] ownId, byte[] peerId, int keyLen) {
        return calculate(true, ownEncPri, ownEphPri, ownId, serverPub, peerId, keyLen);
    }

    public static byte[] genSessionKeyServer(byte[] ownEphPri, byte[] ownEphPub, byte[] ownEncPri, byte[] serverRandom, byte[] ownEncPub,
                                             byte[] clientPub, byte[] ownId, byte[] peerId, int keyLen) {
        return calculate(false, ownEncPri, ownEphPri, ownId, clientPub, peerId, keyLen);
    }
}
