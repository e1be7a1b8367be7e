/*
 * Holds the address, CA files, certificate and key strings and timeouts for one
 * InfosecSocketRequest connection. Public setters fill it in, and the package-private getters are
 * read by InfosecSocketRequest, which passes the CA files and the four certificate and key strings
 * to TlcpConnector.context and multiplies both timeouts by 1000.
 */
package cn.com.brivotia.mobile.android.net;

/**
 * InfosecSocketRequest 的连接配置，超时单位为秒。
 */
public class InfosecSocketParam {
    private String hostIP;
    private int hostPort;
    private String certAlias;
    private String certPIN;
    private String signCert;
    private String signKey;
    private String encCert;
    private String encKey;
    private String sslPasswd;
    /**
     * A list of CA file paths; initSSLClientNative passes a null array on as an empty one.
     */
    private String[] caFile;
    /**
     * At connect time a value of 0 or less becomes 1 second, while responseTimeout is used as set.
     */
    private int connectTimeout;
    private int responseTimeout;

    public void setHostIP(String hostIP) { this.hostIP = hostIP; }
    public String getHostIP() { return hostIP; }
    public void setHostPort(int hostPort) { this.hostPort = hostPort; }
    public int getHostPort() { return hostPort; }
    public void setCertAlias(String certAlias) { this.certAlias = certAlias; }
    public void setCertPIN(String certPIN) { this.certPIN = certPIN; }
    public void setSignCert(String signCert) { this.signCert = signCert; }
    public void setSignKey(String signKey) { this.signKey = signKey; }
    public void setEncCert(String encCert) { this.encCert = encCert; }
    public void setEncKey(String encKey) { this.encKey = encKey; }
    public void setSslPasswd(String sslPasswd) { this.sslPasswd = sslPasswd; }
    public void setCaFile(String[] caFile) { this.caFile = caFile; }
    public String[] getCaFile() { return caFile; }
    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
    public void setResponseTimeout(int responseTimeout) { this.responseTimeout = responseTimeout; }

    String getSignCert() { return signCert; }
    String getSignKey() { return signKey; }
    String getEncCert() { return encCert; }
    String getEncKey() { return encKey; }
    int getConnectTimeout() { return connectTimeout; }
    int getResponseTimeout() { return responseTimeout; }
}
