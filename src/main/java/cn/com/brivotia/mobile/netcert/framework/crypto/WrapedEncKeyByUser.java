package cn.com.brivotia.mobile.netcert.framework.crypto;

/**
 * 用用户公钥重新保护的加密私钥
 */
public class WrapedEncKeyByUser {
}
