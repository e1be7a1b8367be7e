/*
 * Provides static helpers for the certificate client's cryptography. They cover SM3 hashing and
 * HMAC, RC4 key generation and encryption through the INFOSEC provider, password-based RC4 sealing
 * and PKCS#1/PKCS#5 padding. They also repack raw SM2 or RSA key pairs into DER and check
 * certificates and CRLs, whose signatures are verified by the IHSM that HSM.getInst returns. The
 * static block registers the provider when the class loads, and the getInstance calls here that
 * name "INFOSEC" rely on that having run. Apart from that registration, no state is kept between
 * calls.
 */
package cn.com.brivotia.mobile.netcert.framework.crypto;

import cn.com.brivotia.asn1.ASN1Encodable;
import cn.com.brivotia.asn1.ASN1InputStream;
import cn.com.brivotia.asn1.ASN1Sequence;
import cn.com.brivotia.asn1.DERInteger;
import cn.com.brivotia.asn1.DERObjectIdentifier;
import cn.com.brivotia.asn1.DERSequence;
import cn.com.brivotia.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brivotia.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brivotia.asn1.x509.AlgorithmIdentifier;
import cn.com.brivotia.asn1.x509.RSAPublicKeyStructure;
import cn.com.brivotia.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brivotia.jce.provider.InfosecProvider;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM2Util;
import cn.com.brivotia.mobile.netcert.framework.crypto.impl.gm.SM3Digest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

	static {
		// Registering at class load lets the getInstance(..., "INFOSEC") lookups below resolve;
		// without it JCA would report the provider as missing.
		Security.addProvider(new InfosecProvider());
	}

	/**
	 * Computes SM3(ZA || m). The encoded key's first byte is skipped to leave the 64-byte x||y
	 * that SM2Util.getZA takes together with Id, and the resulting ZA is hashed ahead of the
	 * message into a 32-byte digest.
	 */
	public static byte[] SM3WithId(byte[] m, byte[] Id, PublicKey puk) throws CryptoException {
		byte[] bpuk = sm2PublicKeyToByte(puk);
		byte[] sbpuk = new byte[64];
		System.arraycopy(bpuk, 1, sbpuk, 0, 64);
		SM3Digest sm3 = new SM3Digest();
		sm3.update(SM2Util.getZA(Id, sbpuk));
		sm3.update(m);
		byte[] tmp = new byte[32];
		sm3.digest(tmp);
		return tmp;
	}

	/*取出SM2公钥的裸字节（04||x||y），用于生成ZA*/
	public static byte[] sm2PublicKeyToByte(PublicKey puk) throws CryptoException {
		try {
			// Parses the key's X.509 SubjectPublicKeyInfo encoding and returns only the bit-string
			// contents; any parse or cast failure is rethrown wrapped in CryptoException.
			byte[] encd = puk.getEncoded();
			ByteArrayInputStream bis = new ByteArrayInputStream(encd);
			ASN1InputStream ain = new ASN1InputStream(bis);
			ASN1Sequence as = (ASN1Sequence) ain.readObject();
			SubjectPublicKeyInfo si = new SubjectPublicKeyInfo(as);
			byte[] b = si.getPublicKeyData().getBytes();
			return b;
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	//编码中使用
	public static int bytesToInt(byte b[]) {
		// Reads the bytes little-endian: byte i is shifted left by 8*i and added, so {0x01, 0x02}
		// gives 0x0201 = 513.
		int result = 0;
		for (int i = 0; i < b.length; i++) {
			result += (b[i] << i * 8);
		}
		return result;
	}

	/**
	 * Returns 0 when both certificates are within their validity period and cert's to-be-signed
	 * bytes verify under issuerCert's public key. Otherwise it returns -1 if cert is out of
	 * period, -2 if the issuer is, or -3 if the signature fails, tested in that order.
	 */
	public static int certValid(X509Certificate cert, X509Certificate issuerCert) throws Exception {
		// 检查当前时间是否该证书有效期内
		long now = System.currentTimeMillis();
		// Both bounds are exclusive, so a certificate counts as invalid at the exact millisecond
		// of notBefore or notAfter.
		if (cert.getNotBefore().getTime() >= now || now >= cert.getNotAfter().getTime())
			return -1;

		if (issuerCert.getNotBefore().getTime() >= now || now >= issuerCert.getNotAfter().getTime())
			return -2;

		// 用签发者公钥验证证书签名
		byte[] tbsCert = cert.getTBSCertificate();
		byte[] sig = cert.getSignature();
		PublicKey pukIssuerCert = issuerCert.getPublicKey();
		String sigAlgId = cert.getSigAlgOID();
		// An empty type selects HSM's default software implementation; the SM2 user id for the
		// CERT category is passed along with the certificate's signature algorithm OID.
		boolean verifyStatus = HSM.getInst("").verify(tbsCert, sig, pukIssuerCert, sigAlgId, SM2Id.getVerifyId("CERT"));
		if (!verifyStatus) {
			return -3;
		}

		return 0;
	}

	/**
	 * Checks that subjectCertSN is absent from the CRL file at path arl and returns the CRL's
	 * nextUpdate, which may be null. Every failure is an Exception rather than a return code: no
	 * path, no file, an expired CRL, a CRL whose signature fails under issuerCert's key, or a
	 * listed serial.
	 */
	public static Date checkRevoke(String arl, X509Certificate issuerCert, BigInteger subjectCertSN) throws Exception {
		// A null type also yields the default implementation, the same instance certValid reaches
		// with an empty string.
		IHSM hsm = HSM.getInst(null);
		X509CRL crl;
		if (arl == null || arl.length() == 0) {
			throw new Exception("ARL file NOT set");
		}

		File arlFile = new File(arl);
		if (!arlFile.exists()) {
			throw new Exception("ARL file[" + arl + "] NOT found");
		}

		CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC");

		crl = (X509CRL) cf.generateCRL(new FileInputStream(arlFile));

		// A CRL without nextUpdate is accepted as never expiring; one whose nextUpdate has passed
		// is rejected before its signature is checked.
		if (crl.getNextUpdate() != null && crl.getNextUpdate().getTime() < System.currentTimeMillis()) {
			throw new Exception("the ARL is EXPIRED");
		}

		boolean verify = hsm.verify(crl.getTBSCertList(), crl.getSignature(),
				issuerCert.getPublicKey(), crl.getSigAlgOID(), SM2Id.getVerifyId("CERT"));

		if (!verify) {
			throw new Exception("the ARL May NOT correct (verify signature failed)");
		}

		X509CRLEntry entry = crl.getRevokedCertificate(subjectCertSN);
		if (entry != null) {
			throw new Exception("ca is REVOKED by it's parent");
		}

		return crl.getNextUpdate();
	}

	/**
	 * 生成RC4密钥
	 */
	public static byte[] genSymKey(int keyLength) throws Exception {
		// keyLength is handed to KeyGenerator.init as the key size, and the generated key's raw
		// bytes are returned.
		KeyGenerator keyGen = KeyGenerator.getInstance(RC4, "INFOSEC");
		keyGen.init(keyLength);
		SecretKey secretKey = keyGen.generateKey();
		return secretKey.getEncoded();
	}

	/**
	 * For "RSA" in any case, pubKey must be a bare DER RSAPublicKey SEQUENCE of modulus and
	 * exponent. For any other name it must be an X.509 SubjectPublicKeyInfo for the INFOSEC
	 * KeyFactory under that name. Every failure, including a first object that is not a
	 * DERSequence, comes back as CryptoException.
	 */
	public static PublicKey getPublicKey(String algorithm, byte[] pubKey) throws CryptoException {
		try {
			if ("RSA".equalsIgnoreCase(algorithm)) {
				ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(pubKey));
				DERSequence seq = (DERSequence) bIn.readObject();
				RSAPublicKeyStructure pukInfo = new RSAPublicKeyStructure(seq);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA", "INFOSEC");
				RSAPublicKeySpec pukSpec = new RSAPublicKeySpec(pukInfo.getModulus(), pukInfo.getPublicExponent());
				PublicKey puk = keyFactory.generatePublic(pukSpec);
				return puk;
			} else {
				X509EncodedKeySpec pukSpec = new X509EncodedKeySpec(pubKey);
				KeyFactory kf = KeyFactory.getInstance(algorithm, "INFOSEC");
				PublicKey puk = kf.generatePublic(pukSpec);

				return puk;
			}
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * 哈希
	 *
	 * @param alg  算法名称 SM3, SHA1, SHA256等
	 * @param data 要哈希的数据
	 * @return 散列值
	 */
	public static byte[] hash(String alg, byte[] data) {
		// SM3 uses the local SM3Digest and yields 32 bytes. Other names go to MessageDigest
		// through any installed provider, and an unknown name surfaces as an unchecked
		// RuntimeException.
		if (alg.equalsIgnoreCase("SM3")) {
			byte[] r = new byte[32];
			SM3Digest sm3 = new SM3Digest();
			sm3.update(data);
			sm3.digest(r);
			return r;
		} else {
			try {
				MessageDigest md = MessageDigest.getInstance(alg);
				md.update(data);
				return md.digest();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * hmac计算
	 *
	 * @param key      密钥
	 * @param plantext 要计算的数据
	 * @return hmac值
	 */
	public static byte[] hmac(byte[] key, byte[] plantext) {
		// HMAC over SM3 with a 64-byte block: H((K0 xor opad) || H((K0 xor ipad) || text)). K0 is
		// the key, or its 32-byte SM3 digest when longer, zero-padded to 64 bytes.
		SM3Digest sm3 = new SM3Digest();
		byte[] ipad = new byte[64], opad = new byte[64];
		for (int i = 0; i < ipad.length; i++) {
			ipad[i] = 0x36;
			opad[i] = 0x5c;
		}

		byte[] k = key;
		// A key of exactly 64 bytes is used as it is; 65 bytes or more is replaced by its digest.
		if (k.length > 64) {
			byte[] r = new byte[32];
			sm3.update(key);
			sm3.digest(r);
			k = r;
		}

		byte[] tmp0 = new byte[64];
		System.arraycopy(k, 0, tmp0, 0, k.length);

		for (int i = k.length; i < 64; i++) {
			tmp0[i] = 0x00;
		}

		byte[] tmp1 = new byte[64];
		for (int i = 0; i < 64; i++) {
			tmp1[i] = (byte) ((tmp0[i] ^ ipad[i]) & 0xff);
		}

		byte[] tmp2 = new byte[tmp1.length + plantext.length];
		System.arraycopy(tmp1, 0, tmp2, 0, tmp1.length);
		System.arraycopy(plantext, 0, tmp2, tmp1.length, plantext.length);

		byte[] tmp3 = new byte[32];
		// reset makes the inner hash start from a fresh state whichever key branch ran.
		sm3.reset();
		sm3.update(tmp2);
		sm3.digest(tmp3);

		// tmp1 is reused for the outer pad, overwriting the inner pad that has already been
		// hashed.
		for (int i = 0; i < 64; i++) {
			tmp1[i] = (byte) ((tmp0[i] ^ opad[i]) & 0xff);
		}

		byte[] tmp5 = new byte[tmp1.length + tmp3.length];
		System.arraycopy(tmp1, 0, tmp5, 0, tmp1.length);
		System.arraycopy(tmp3, 0, tmp5, tmp1.length, tmp3.length);

		byte[] r = new byte[32];
		sm3.reset();
		sm3.update(tmp5);
		sm3.digest(r);
		return r;
	}

	/**
	 * 封装公私钥对
	 *
	 * @param keypair     公私钥对的byte数组形式：keypair[0]: 公钥 keypair[1]: 私钥
	 * @param RSAorSM2    SM2或RSA,用于区分RSA，SM2公钥编码的不同
	 * @return
	 * @throws Exception
	 */
	public static byte[][] packageKeyPair(byte[][] keypair, String RSAorSM2) throws Exception {
		// Only "SM2" and "RSA" in any case fill the result; any other name returns a two-element
		// array of nulls.
		byte[][] keypairall = new byte[2][];
		if (RSAorSM2.equalsIgnoreCase("SM2")) {
			//	1、私钥裸数据前面补32个字节的00

			//2、公钥封装为SubjectPublicKeyInfo
			byte[] pukraw = new byte[65];
			// keypair[0] must hold at least 64 bytes, x then y at 32 bytes each, copied behind the
			// 04 prefix to form a 65-byte point.
			pukraw[0] = 4;//04代表非压缩
			for (int i = 0; i < 32; i++) {
				pukraw[i + 1] = keypair[0][i];//x
			}
			for (int i = 0; i < 32; i++) {
				pukraw[i + 33] = keypair[0][i + 32];//y
			}
			// The two OIDs go in as algorithm and parameters, and the point becomes the key bits
			// of the SubjectPublicKeyInfo.
			AlgorithmIdentifier algId = new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.2.1"), new DERObjectIdentifier("1.2.156.10197.1.301"));
			SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(algId, pukraw);
			byte[] sm2pukraw = subjectPublicKeyInfo.getEncoded();
			//3、私钥
			byte[] prikraw = new byte[64];
			// The private output is 64 bytes: 32 zero bytes, then the 32-byte scalar taken from
			// the start of keypair[1], as step 1 above describes.
			for (int i = 0; i < 64; i++) {
				prikraw[i] = 0x00;
			}
			System.arraycopy(keypair[1], 0, prikraw, 32, 32);

			keypairall[0] = sm2pukraw;
			keypairall[1] = prikraw;
		} else if (RSAorSM2.equalsIgnoreCase("RSA")) {
			//	1、公钥：由n和e(0x010001)组成RSAPublicKey结构
			/*根据加密机返回的keypair分离出公私钥
			 * 公钥：index=4, n-len=256
			 * 私钥：index=4, len=1152，依次为
			 * 			n-len=256
			 * 			d-len=256
			 * 			p-len=128
			 * 			q-len=128
			 * 			dmp1-len=128
			 * 			dmq1-len=128
			 * 			iqmp-len=128
			 */

			//n为256字节，E为3字节
			byte[] k_len256_n = new byte[256];
			// The modulus is read from offset 4 of keypair[0] and taken as unsigned. The exponent
			// is fixed at 65537 (bytes 01 00 01) rather than read from the input.
			System.arraycopy(keypair[0], 4, k_len256_n, 0, 256);

			ASN1Encodable pukencode = new DERSequence(new ASN1Encodable[]{
					new DERInteger(new BigInteger(1, k_len256_n)),
					new DERInteger(new byte[]{1, 0, 1})
			});

			//	2、公钥封装为SubjectPublicKeyInfo
			AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
			// The DER RSAPublicKey SEQUENCE becomes the bit-string content of the
			// SubjectPublicKeyInfo.
			byte[] derBitStringbytes = pukencode.getEncoded();
			SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo(algId, derBitStringbytes);
			byte[] rsapukraw = subjectPublicKeyInfo.getEncoded();

			//3、私钥：RSAPrivateKey
			byte[] privatekey = new byte[1152];
			byte[] k_len4 = new byte[4];//公私钥分离时，私钥前4个字节应该是无用
			System.arraycopy(keypair[1], 0, k_len4, 0, 4);
			bytesToInt(k_len4);
			// keypair[1] must hold at least 1156 bytes: a 4-byte header, then the 1152-byte block
			// split below.
			System.arraycopy(keypair[1], 4, privatekey, 0, 1152);

			byte[] privatekey_n = new byte[256];
			byte[] privatekey_d = new byte[256];
			byte[] privatekey_p = new byte[128];
			byte[] privatekey_q = new byte[128];
			byte[] privatekey_dmp1 = new byte[128];
			byte[] privatekey_dmq1 = new byte[128];
			byte[] privatekey_iqmp = new byte[128];
			// Offsets follow the layout above: n 0..255, d 256..511, p 512..639, q 640..767, dmp1
			// 768..895, dmq1 896..1023 and iqmp 1024..1151.
			System.arraycopy(privatekey, 0, privatekey_n, 0, 256);
			System.arraycopy(privatekey, 256, privatekey_d, 0, 256);
			System.arraycopy(privatekey, 256 * 2, privatekey_p, 0, 128);
			System.arraycopy(privatekey, 256 * 2 + 128, privatekey_q, 0, 128);
			System.arraycopy(privatekey, 256 * 3, privatekey_dmp1, 0, 128);
			System.arraycopy(privatekey, 256 * 3 + 128, privatekey_dmq1, 0, 128);
			System.arraycopy(privatekey, 256 * 4, privatekey_iqmp, 0, 128);

			// Signum 1 keeps values whose top byte is 0x80 or above positive, and e is again 65537
			// to match the public key.
			RSAPrivateKeyStructure pri = new RSAPrivateKeyStructure(
					new BigInteger(1, privatekey_n),//1指正数
					BigInteger.valueOf(65537),//e
					new BigInteger(1, privatekey_d),
					new BigInteger(1, privatekey_p),
					new BigInteger(1, privatekey_q),
					new BigInteger(1, privatekey_dmp1),
					new BigInteger(1, privatekey_dmq1),
					new BigInteger(1, privatekey_iqmp)
			);

			//	4、私钥编码
			byte[] prikraw = pri.getEncoded();
			keypairall[0] = rsapukraw;
			keypairall[1] = prikraw;
		}
		return keypairall;
	}


	/**
	 * PKCS1 padding for RSA
	 *
	 * @param keyBit    ：要加密的公钥模数的二进制位的数量
	 * @param signOrEnc : RSA私钥的签名、公钥加密或私钥解密的填充方式
	 * @return
	 */
	public static byte[] pkcs1Padding(byte[] message, int keyBit, String signOrEnc) {
		// Builds a keyBit/8-byte block 00 || BT || PS || 00 || message. BT is 01 with 0xFF filler
		// for "SIGN" in any case, otherwise 02 with non-zero random filler. For keyBit 2048 and a
		// 32-byte message, filler fills 2..222, the separator sits at 223 and the message at
		// 224..255. The message must leave the filler loop's stop index at 2 or more.
		byte[] to = new byte[keyBit / 8];
		to[0] = 0;
		if ("SIGN".equalsIgnoreCase(signOrEnc)) {
			to[1] = 1;
			for (int i = 2; i != to.length - message.length - 1; i++) {
				to[i] = (byte) 0xFF;
			}
		} else {
			to[1] = 2;
			byte[] rd = new byte[1];
			Random r = new java.security.SecureRandom();
			// Filler bytes are redrawn until non-zero because pkcs1UnPadding ends the filler at
			// the first zero byte from index 2.
			for (int i = 2; i != to.length - message.length - 1; i++) {
				do {
					r.nextBytes(rd);
				} while (rd[0] == 0);
				to[i] = rd[0];
			}
		}
		to[to.length - message.length - 1] = 0x00;

		System.arraycopy(message, 0, to, to.length - message.length, message.length);
		return to;
	}

	/**
	 * 去除PKCS1填充
	 *
	 * @param to
	 * @return
	 */
	public static byte[] pkcs1UnPadding(byte[] to) {
		// Scans from index 2 for the first zero byte and returns everything after it; bytes 0 and
		// 1 are not checked. For 00 02 r1 r2 00 m1 m2 the zero is found at 4 and {m1, m2} is
		// returned. With no zero byte the length is -1 and the allocation throws.
		int lenPadding = 2;
		for (; lenPadding < to.length; lenPadding++) {
			if (to[lenPadding] == 0) {
				break;
			}
		}
		byte[] message = new byte[to.length - lenPadding - 1];
		System.arraycopy(to, lenPadding + 1, message, 0, message.length);
		return message;
	}

	/**
	 * Appends between 1 and blockSize bytes, each holding the pad count, adding a whole block when
	 * already aligned. With blockSize 8, a 13-byte message gives rlen 16 with bytes 13..15 set to
	 * 3, and a 16-byte message gives rlen 24 with bytes 16..23 set to 8.
	 */
	public static byte[] pkcs5padding(byte[] message, int blockSize) {
		int pd = message.length;//要求加密的明文长度
		int rlen;
		rlen = (pd / blockSize + 1) * blockSize;//依次获得真正需要加密的向量长度

		byte[] iv = new byte[rlen];//定义需要加密的向量
		System.arraycopy(message, 0, iv, 0, pd);//复制向量数据

		//******************//填充需要的数据信息//***********************************///
		byte sd = (byte) ((rlen - pd) % blockSize);
		// rlen - pd lies in 1..blockSize, so the modulo is 0 only for a whole block, which is
		// restored to blockSize here.
		if (sd == 0) sd = (byte) blockSize;
		for (int i = rlen - 1; i > pd - 1; i--) {
			iv[i] = sd;//进行填充
		}
		return iv;
	}

	/**
	 * 获得公钥的哈希
	 *
	 * @param pk 公钥
	 * @return 公钥的哈希值
	 */
	public static byte[] publicKeyHash(PublicKey pk) throws Exception {
		// SHA1 from INFOSEC covers only the key bits, not the algorithm identifier; for an SM2 key
		// these are the same bytes sm2PublicKeyToByte returns.
		SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(pk.getEncoded())).readObject());
		MessageDigest md = MessageDigest.getInstance("SHA1", "INFOSEC");
		md.update(spki.getPublicKeyData().getBytes());
		return md.digest();
	}

	/**
	 * Reverses symEncrpt: RC4-decrypts under key and drops the first 8 plaintext bytes, the random
	 * prefix symEncrpt adds; input under 8 bytes gives a negative length and fails.
	 */
	public static byte[] symDecrpt(byte[] key, byte[] ciphertext) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(key, RC4);
		Cipher cipher = Cipher.getInstance(RC4, "INFOSEC");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		byte[] tmp = cipher.doFinal(ciphertext);
		byte[] r = new byte[tmp.length - 8];
		System.arraycopy(tmp, 8, r, 0, r.length);
		return r;
	}

	/**
	 * 对称加密（RC4），明文前附加8字节随机数。
	 *
	 * @param key
	 * @param plantext
	 * @return
	 * @throws Exception
	 */
	public static byte[] symEncrpt(byte[] key, byte[]    plantext) throws Exception {
        // Prepending 8 random bytes makes the output plantext.length + 8 bytes, and symDecrpt
        // strips them after decrypting.
        SecretKeySpec keySpec2 = new SecretKeySpec(key, RC4);
        byte[] iv = new byte[8];
        Random r = new Random();
        r.nextBytes(iv);
        byte[] plantext2 = new byte[plantext.length + iv.length];
        System.arraycopy(iv, 0, plantext2, 0, iv.length);
        System.arraycopy(plantext, 0, plantext2, iv.length, plantext.length);

        Cipher cipher2 = Cipher.getInstance(RC4, "INFOSEC");
        cipher2.init(Cipher.ENCRYPT_MODE, keySpec2);
        byte[] cipherText2 = cipher2.doFinal(plantext2);

        return cipherText2;
    }

	/**
	 * Same construction as the SM3-only overload, but the digest named by hmacType comes from
	 * INFOSEC and sets the output length. A key over 64 bytes becomes its digest, and the block
	 * stays 64 bytes whatever the algorithm.
	 */
	public static byte[] hmac(final byte[] key, final byte[] plantext, final String hmacType) throws Exception {
		MessageDigest sm3 = MessageDigest.getInstance(hmacType, "INFOSEC");

		byte[] ipad = new byte[64], opad = new byte[64];
		for (int i = 0; i < ipad.length; i++) {
			ipad[i] = 0x36;
			opad[i] = 0x5c;
		}

		byte[] k = key;
		if (k.length > 64) {
			sm3.update(key);
			byte[] r = sm3.digest();
			k = r;
		}

		byte[] tmp0 = new byte[64];
		System.arraycopy(k, 0, tmp0, 0, k.length);

		for (int i = k.length; i < 64; i++) {
			tmp0[i] = 0x00;
		}

		byte[] tmp1 = new byte[64];
		for (int i = 0; i < 64; i++) {
			tmp1[i] = (byte) ((tmp0[i] ^ ipad[i]) & 0xff);
		}

		byte[] tmp2 = new byte[tmp1.length + plantext.length];
		System.arraycopy(tmp1, 0, tmp2, 0, tmp1.length);
		System.arraycopy(plantext, 0, tmp2, tmp1.length, plantext.length);

		sm3.reset();
		sm3.update(tmp2);
		byte[] tmp3 = sm3.digest();

		for (int i = 0; i < 64; i++) {
			tmp1[i] = (byte) ((tmp0[i] ^ opad[i]) & 0xff);
		}

		byte[] tmp5 = new byte[tmp1.length + tmp3.length];
		System.arraycopy(tmp1, 0, tmp5, 0, tmp1.length);
		System.arraycopy(tmp3, 0, tmp5, tmp1.length, tmp3.length);

		sm3.reset();
		sm3.update(tmp5);
		return sm3.digest();
	}

	/*用于将一个int转为4字节的长度信息*/
	public static byte[] intToBytes(int test) {
		byte[] len = new byte[4];
		len[0] = (byte) (test & 0xff);
		len[1] = (byte) ((test >> 8) & 0xff);
		len[2] = (byte) ((test >> 16) & 0xff);
		len[3] = (byte) ((test >> 24) & 0xff);
		return len;
	}


	/**
	 * Name shared by genSymKey, symEncrpt and symDecrpt for the JCA lookups and SecretKeySpec; new
	 * RC4(...) in the PBE methods still refers to the RC4 class, not this field.
	 */
	private static final String RC4 = "RC4";

	/**
	 * 解密
	 *
	 * @param pwd
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static byte[] PBEdecrypt(char[] pwd, byte[] data) throws Exception {
		// Expects PBEencrypt's layout: the first 8 bytes are split off, and the rest is XORed with
		// an RC4 stream keyed by the 32-byte SM3 digest of the password's default-charset bytes.
		// Because RC4 is its own inverse, encrypt decrypts.
		byte[] salt = new byte[8];
		byte[] data2 = new byte[data.length - 8];
		System.arraycopy(data, 0, salt, 0, 8);
		System.arraycopy(data, 8, data2, 0, data2.length);

		byte[] pwds = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update(new String(pwd).getBytes());
		sm3.digest(pwds);

		byte[] data3 = new byte[data2.length];
		System.arraycopy(data2, 0, data3, 0, data2.length);
		new RC4(pwds).encrypt(data3);

		return data3;
	}

	/**
	 * 加密
	 *
	 * @param pwd
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static byte[] PBEencrypt(char[] pwd, byte[] data) throws Exception {
		// Output is 8 random bytes followed by data XORed with the RC4 stream keyed by SM3 of the
		// password, so data.length + 8 bytes long; data is copied first, leaving the caller's
		// array untouched.
		byte[] salt = new byte[8];
		new Random().nextBytes(salt);


		byte[] pwds = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.update(new String(pwd).getBytes());
		sm3.digest(pwds);

		byte[] data3 = new byte[data.length];
		System.arraycopy(data, 0, data3, 0, data.length);

		new RC4(pwds).encrypt(data3);


		byte[] data2 = new byte[data3.length + salt.length];
		System.arraycopy(salt, 0, data2, 0, salt.length);
		System.arraycopy(data3, 0, data2, salt.length, data3.length);

		return data2;
	}
}
