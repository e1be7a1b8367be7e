/*
 * Holds the settings for one InfosecHttpRequest call: server URL, CA file, file path, timeouts,
 * cookie file, body, headers and user agent, plus signing and encryption certificates and keys, an
 * SSL password, a Jointer, and a certificate alias and PIN. Setters store values as given and
 * getters return them unchanged, so unset strings are null and unset timeouts 0. FileUploadTask
 * sets only the server URL and CA file. headers is the one field that gathers values, through
 * addHeader.
 */
package cn.com.brivotia.mobile.android.net;

import cn.com.brivotia.mobile.android.Jointer;

import java.util.HashMap;

/**
 * InfosecHttpRequest 的请求配置。
 */
public class InfosecHttpParam {
    private String serverURL;
    private String caFile;
    private String filePath;
    private int connectTimeout;
    private int requestTimeout;
    private String cookieFile;
    /**
     * The array is kept as passed, not copied, so later changes to it show in the request.
     */
    private byte[] postField;
    /**
     * Final and created with the object, so getHeaders never returns null; adding one name twice
     * keeps the last value.
     */
    private final HashMap<String, String> headers = new HashMap<>();
    private String userAgent;
    private String signCert;
    private String signKey;
    private String encCert;
    private String encKey;
    private String sslPasswd;
    private Jointer jointer;
    private String certAlias;
    private String certPIN;

    public void setServerURL(String serverURL) { this.serverURL = serverURL; }
    public String getServerURL() { return serverURL; }
    public void setCaFile(String caFile) { this.caFile = caFile; }
    public String getCaFile() { return caFile; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFilePath() { return filePath; }
    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
    public int getConnectTimeout() { return connectTimeout; }
    public void setRequestTimeout(int requestTimeout) { this.requestTimeout = requestTimeout; }
    public int getRequestTimeout() { return requestTimeout; }
    public String getCookieFile() { return cookieFile; }
    public void setCookieFile(String cookieFile) { this.cookieFile = cookieFile; }
    public void setPostField(byte[] postField) { this.postField = postField; }
    public byte[] getPostField() { return postField; }
    /**
     * Returns the live map, so entries put through it reach the request like addHeader does.
     */
    public HashMap<String, String> getHeaders() { return headers; }
    public void addHeader(String name, String value) { headers.put(name, value); }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public void setSignCert(String signCert) { this.signCert = signCert; }
    public String getSignCert() { return signCert; }
    public void setSignKey(String signKey) { this.signKey = signKey; }
    public String getSignKey() { return signKey; }
    public void setEncCert(String encCert) { this.encCert = encCert; }
    public String getEncCert() { return encCert; }
    public void setEncKey(String encKey) { this.encKey = encKey; }
    public String getEncKey() { return encKey; }
    public void setSslPasswd(String sslPasswd) { this.sslPasswd = sslPasswd; }
    public String getSslPasswd() { return sslPasswd; }
    public void setJointer(Jointer jointer) { this.jointer = jointer; }
    public Jointer getJointer() { return jointer; }
    public void setCertAlias(String certAlias) { this.certAlias = certAlias; }
    public String getCertAlias() { return certAlias; }
    public void setCertPIN(String certPIN) { this.certPIN = certPIN; }
    public String getCertPIN() { return certPIN; }
}
