/*
 * Puts a native SSL client with mutual authentication behind the java.net.Socket API. The setters
 * store the host, certificates and timeouts in an InfosecSocketParam, and every setter throws once
 * connected. connect asks InfosecSocketRequest for a native handle, keeps it in mSSLContext and
 * connects it to the stored host and port. The inner input and output streams read and write
 * through that handle, retrying while the native layer reports want-read or want-write, and close
 * shuts the handle down and releases it. After each native call the code reads
 * socketRequest.errNo, so all calls on one socket share that error state.
 */
package cn.com.brivotia.mobile.android.net;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.Jointer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * 双向认证的Socket
 */
@Keep
public class InfosecSocket extends Socket {

    /**
     * 错误号：0
     */
    static final int ISECE_SUCCESS = 0;

    /**
     * 错误号：1
     */
    private static final int ISECE_ERROR_UNKNOWN = 1;

    /**
     * 错误号：2
     */
    private static final int ISECE_INVALID_PARAM = 2;

    /**
     * 错误号：3
     */
    private static final int ISECE_FAILED_INIT = 3;

    /**
     * 错误号：4
     */
    private static final int ISECE_FAILED_RANDOM = 4;

    /**
     * 错误号：5
     */
    private static final int ISECE_FAILED_CERTINFO = 5;

    /**
     * 错误号：6
     */
    private static final int ISECE_NULL_CERT = 6;

    /**
     * 错误号：7
     */
    private static final int ISECE_INVALID_KEY = 7;


    /**
     * 错误号：8
     */
    private static final int ISECE_ERROR_PUBKEY = 8;

    /**
     * 错误号：9
     */
    private static final int ISECE_BASE_DECODE = 9;


    /**
     * 错误号：10
     */
    private static final int ISECE_BASE_ENCODE = 10;

    /**
     * 错误号：11
     */
    private static final int ISECE_PUBKEY_DIFFERENT = 11;

    /**
     * 错误号：12
     */
    private static final int ISECE_ERROR_GEN_KEYPAIR = 12;

    /**
     * 错误号：13
     */
    private static final int ISECE_ERROR_ENCRYPT = 13;

    /**
     * 错误号：14
     */
    private static final int ISECE_ERROR_DECRYPT = 14;


    /**
     * 错误号：15
     */
    private static final int ISECE_ERROR_VERIFY_PIN = 15;

    /**
     * 错误号：16
     */
    private static final int ISECE_ERROR_SIGN = 16;

    /**
     * 错误号：17
     */
    private static final int ISECE_ERROR_DATABASE = 17;

    /**
     * 错误号：18
     */
    private static final int ISECE_INVALID_HASH = 18;

    /**
     * 错误号：19
     */
    private static final int ISECE_ERROR_GEN_P10 = 19;

    /**
     * 错误号：20
     */
    private static final int ISECE_BUFFER_TOO_SMALL = 20;

    /**
     * 错误号：21
     */
    private static final int ISECE_NEW_CERT_UPDATE = 21;

    /**
     * 错误号：22
     */
    private static final int ISECE_ERROR_KEY_EXIST = 22;

    /**
     * 错误号：23
     */
    private static final int ISECE_INVALID_SIGN_CERT = 23;

    /**
     * 错误号：24
     */
    private static final int ISECE_INVALID_ENC_CERT = 24;

    /**
     * 错误号：25
     */
    private static final int ISECE_INVALID_BASE64 = 25;

    /**
     * 错误号：26
     */
    private static final int ISECE_INVALID_ASN1 = 26;

    /**
     * 错误号：27
     */
    private static final int ISECE_UNSUPPORT = 27;

    /**
     * 错误号：28
     */
    private static final int ISECE_SIGN_NO_PLAIN = 28;

    /**
     * 错误号：29
     */
    private static final int ISECE_SIGN_VERIFY_SM2 = 29;

    /**
     * 错误号：30
     */
    private static final int ISECE_SIGN_VERIFY_RSA = 30;

    /**
     * 错误号：31
     */
    private static final int ISECE_ERROR_MEMORY = 31;

    /**
     * 错误号：32
     */
    static final int ISECE_INVALID_SOCKET = 32;


    /**
     * 错误号：33
     */
    static final int ISECE_ERROR_SSL_ROOT = 33;

    /**
     * 错误号：34
     */
    static final int ISECE_ERROR_HANDLE = 34;


    /**
     * 错误号：35
     */
    static final int ISECE_ERROR_SSL = 35;


    /**
     * 错误号：36
     */
    private static final int ISECE_ERROR_WANT_READ = 36;

    /**
     * 错误号：37
     */
    private static final int ISECE_ERROR_WANT_WRITE = 37;

    /**
     * 错误号：38
     */
    private static final int ISECE_ERROR_WANT_X509_LOOKUP = 38;

    /**
     * 错误号：39
     */
    private static final int ISECE_ERROR_WANT_SYSCALL = 39;

    /**
     * 错误号：40
     */
    static final int ISECE_ERROR_ZERO_RETURN = 40;


    /**
     * 协同认证
     */
    private Jointer jointer;

    /**
     * SSL参数信息
     */
    private InfosecSocketParam socketParam;

    /**
     * SSL请求器信息
     */
    private InfosecSocketRequest socketRequest;

    /**
     * SSL句柄
     */
    private long mSSLContext;

    /**
     * SSL连接状态
     */
    private boolean connected;

    /**
     * constructor
     * 如果调用此构造函数构造对象的话，需要手动调用方法，否则Socket会无法连接
     *
     * <li>{@link #setTrustCert(String)}</li>
     * <li>
     * {@link #setClientCert(String, String, String, String, String)}或者{@link #setClientCert(String, String)}
     * </li>
     *
     */
    public InfosecSocket() {
        // A Jointer exists only in collaborative mode; otherwise null is passed to the native
        // init. setClientCert(alias, pass) uses the same mode check before touching it.
        jointer = IMSSdk.isCollaborative() ? new Jointer() : null;
        socketParam = new InfosecSocketParam();
        socketRequest = new InfosecSocketRequest();
    }

    /**
     * 构造函数
     * 设置服务器地址与端口，需要手动调用{@link #setClientCert(String, String)}
     *
     * @param address   服务器地址
     * @param port      服务器端口
     */
    public InfosecSocket(String address, int port) {
        // Host and port are only stored here; nothing connects until connect() is called.
        this();
        socketParam.setHostIP(address);
        socketParam.setHostPort(port);
    }

    /**
     * 关闭
     */
    @Override
    public void close() {
        // Shutdown is sent on the handle before it is released. Afterwards mSSLContext is zeroed
        // and connected is cleared, so the stream getters throw and getLocalAddress and
        // getLocalPort return null and 0. Closing a socket that never connected passes handle 0 to
        // both native calls.
        socketRequest.sslShutdownNative(mSSLContext);
        socketRequest.releaseSSLNative(mSSLContext);
        mSSLContext = 0;
        connected = false;
    }

    /**
     * 连接到指定服务器
     *
     * <li>socket为客户端socket</li>
     * <li>socket与同一个地址与端口进行连接</li>
     *
     * @return  是否连接
     */
    public boolean connect() {
        // A zero handle means the native init failed. The reason is only logged through errNo, and
        // the caller just gets false.
        mSSLContext = socketRequest.initSSLClientNative(socketParam, jointer);
        if (0 == mSSLContext) {
            IMSSdk.mLogger.log(Level.SEVERE, "初始化SSL句柄失败:" + socketRequest.errNo);
            connected = false;
            return false;
        }
        // Any non-zero return from the native connect is a failure. The handle stays in
        // mSSLContext, and only close releases it.
        if (0 != socketRequest.connectWithIPNative(mSSLContext, socketParam.getHostIP(), socketParam.getHostPort())) {
            IMSSdk.mLogger.log(Level.SEVERE, "Socket连接失败:" + socketRequest.errNo);
            connected = false;
            return false;
        }
        connected = true;
        return true;
    }

    /**
     * @param alias  指定别名的证书连接
     * @param pass   证书PIN码
     */
    public void setClientCert(@NonNull String alias, @NonNull String pass) {
        // socketParam is handed to the native layer only in connect, so certificate settings must
        // be made before that. The same guard appears in every setter.
        if (connected) {
            throw new IllegalStateException("Cannot set clientCert after connection is set");
        }
        if (IMSSdk.isCollaborative()) {
            // In collaborative mode, the alias also becomes the Jointer user. The constructor
            // creates jointer under the same isCollaborative check.
            jointer.setUser(alias);
        }
        socketParam.setCertAlias(alias);
        socketParam.setCertPIN(pass);
    }

    /**
     * 自定义客户端证书
     *
     * @param signCert  客户端签名证书
     * @param signKey   客户端签名私钥
     * @param encCert   客户端加密证书
     * @param encKey    客户端加密私钥
     * @param encPIN    客户端密钥密码
     */
    public void setClientCert(@NonNull String signCert, @NonNull String signKey,
                              String encCert, String encKey, String encPIN) {
        if (connected) {
            throw new IllegalStateException("Cannot set clientCert after connection is set");
        }
        // The sign certificate and key are required. The encryption certificate, key and PIN are
        // not marked @NonNull, and encPIN is stored as the SSL password.
        socketParam.setSignCert(signCert);
        socketParam.setSignKey(signKey);
        socketParam.setEncCert(encCert);
        socketParam.setEncKey(encKey);
        socketParam.setSslPasswd(encPIN);
    }


    public void setTrustCert(@NonNull String trustCert) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is set");
        }
        // Replaces the CA list with a single entry, which getTrustCert later reads back as element
        // 0.
        socketParam.setCaFile(new String[] { trustCert });
    }

    /**
     * 设置超时时间，需要在{@link #connect(String, int, int)}之前调用
     *
     * @throws IllegalStateException    超时时间设定必须在连接Socket之前完成。
     * @param timeout   超时时间 (毫秒)
     */
    @Override
    public synchronized void setSoTimeout(int timeout) {
        if (connected) {
            throw new IllegalStateException("Cannot set timeout after connection is set");
        }
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout can't be negative");
        }
        // Milliseconds become whole seconds by integer division, so 2500 ms gives 2 and anything
        // under 1000 gives 0. The same value is used for both the connect timeout and the response
        // timeout.
        int time = timeout / 1000;
        socketParam.setConnectTimeout(time);
        socketParam.setResponseTimeout(time);
    }

    /***
     * 连接到服务器
     *
     * @param inetHost  服务器地址
     * @param port      服务器端口
     * @param timeout 超时时间，单位毫秒
     * @return 是否连接成功
     */
    public boolean connect(String inetHost, int port, int timeout) {
        // Stores host and port, then applies the timeout, which throws if already connected,
        // before starting the connection.
        socketParam.setHostIP(inetHost);
        socketParam.setHostPort(port);
        setSoTimeout(timeout);
        return connect();
    }

    /**
     * 获取InputStream
     *
     * @return  InputStream
     */
    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream wrapper, and every wrapper reads from the same native
        // handle.
        if (connected && mSSLContext != 0) {
            return new SocketInputStream();
        } else {
            throw new IllegalStateException("Cannot get InputStream when there is no connection or connection fails");
        }
    }

    @Override
    public InetAddress getLocalAddress() {
        if (connected && mSSLContext != 0) {
            // The native layer returns the client IP as text, which InetAddress.getByName parses.
            // An empty string or a failed parse gives null.
            String clientIP = socketRequest.sslGetClientIPNative(mSSLContext);
            if (!TextUtils.isEmpty(clientIP)) {
                try {
                    return Inet4Address.getByName(clientIP);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public int getLocalPort() {
        if (connected && mSSLContext != 0) {
            // A zero socket descriptor or an empty address string yields port 0.
            long fd = socketRequest.getSocketNative(mSSLContext);
            if (0L != fd) {
                String name = socketRequest.getSocketAddressNative(fd, 0);
                if (TextUtils.isEmpty(name)) {
                    return 0;
                }
                String port = name.substring(name.indexOf(':') + 1, name.length());
                return Integer.parseInt(port);
            }
        }
        return 0;
    }

    /**
     * 获取OutputStream
     *
     * @return  OutputStream
     */
    @Override
    public OutputStream getOutputStream() {
        if (connected && mSSLContext != 0) {
            return new SocketOutputStream();
        } else {
            throw new IllegalStateException("Cannot get OutputStream when there is no connection or connection fails");
        }
    }

    /**
     * 判断是否连接
     *
     * @return  是否连接
     */
    @Override
    public boolean isConnected() {
        // Reports only this object's own flag, which connect sets and close clears; it does not
        // query the native connection.
        return connected;
    }

    public String getTrustCert() {
        // Returns the first CA entry, which setTrustCert stores as the only one.
        return socketParam.getCaFile()[0];
    }


    /**
     * 输入流包装器
     */
    private final class SocketInputStream extends InputStream {

        /**
         * 读取流数据
         *
         * @return  流数据
         */
        @Override
        public int read() {
            // Reads one byte, repeating the native call while errNo reports want-read. A null or
            // empty result yields -1 whatever errNo holds, rather than an exception.
            byte[] bytes = socketRequest.readSSLDataNative(mSSLContext, 1);
            while (ISECE_ERROR_WANT_READ == socketRequest.errNo) {
                bytes = socketRequest.readSSLDataNative(mSSLContext, 1);
            }
            if (bytes != null && bytes.length > 0) {
                // Masking with 0xFF maps the signed byte into 0..255, leaving -1 free to mean end
                // of stream.
                return bytes[0] & 0xFF;
            }
            return -1;
        }

        /**
         * 读取流数据
         *
         * @param buffer    读取到的数据放置的buffer
         * @return 读取了多少的数据
         * @throws IOException  read操作执行失败
         */
        @Override
        public int read(@NonNull byte[] buffer) throws IOException {
            // An empty buffer returns 0 without calling the native layer.
            if (buffer.length == 0) {
                return buffer.length;
            }
            int readCount = 0;
            // Each native read is limited by the room left in the buffer: first buffer.length
            // bytes, later buffer.length - readCount.
            byte[] readData = socketRequest.readSSLDataNative(mSSLContext, buffer.length);
            while (true) {
                // While errNo reports want-read, any partial data is kept and the read is retried
                // for the remaining room. Any other non-success code throws an IOException
                // carrying that code.
                if (ISECE_SUCCESS != socketRequest.errNo) {
                    if (ISECE_ERROR_WANT_READ != socketRequest.errNo) {
                        throw new IOException("read Data Failed, C/C++ retCode " + socketRequest.errNo);
                    }
                    if (readData != null) {
                        System.arraycopy(readData, 0, buffer, readCount, readData.length);
                        readCount += readData.length;
                    }
                    readData = socketRequest.readSSLDataNative(mSSLContext, buffer.length - readCount);
                    continue;
                }
                if (readData != null) {
                    System.arraycopy(readData, 0, buffer, readCount, readData.length);
                    readCount += readData.length;
                }
                // A full buffer is returned at once.
                if (readCount >= buffer.length) {
                    return readCount;
                }
                // After a successful read, more is fetched only if the native layer reports
                // pending bytes, and then at most min(pending, room). With nothing pending, the
                // method returns what it has rather than waiting. For example, with a 100-byte
                // buffer, 40 bytes read and 30 pending, the next read asks for 30.
                int pending = socketRequest.sslPendingNative(mSSLContext);
                if (pending <= 0) {
                    break;
                }
                int length = buffer.length - readCount;
                readData = socketRequest.readSSLDataNative(mSSLContext, Math.min(pending, length));
            }
            return readCount;
        }

        /**
         * 读取流数据
         *
         * @param buffer    读取到的数据放置的buffer
         * @param offset    读取的数据在buffer中的偏移
         * @param byteCount 读取的数据长度
         * @return 读取了多少的数据
         * @throws IOException  read操作执行失败
         */
        @Override
        public int read(@NonNull byte[] buffer, int offset, int byteCount) throws IOException {
            // Applies the usual InputStream bounds: offset and count must be non-negative, and
            // offset + count must fit in the buffer.
            if (offset < 0 || byteCount < 0 || byteCount > buffer.length - offset) {
                throw new IndexOutOfBoundsException();
            }
            if (byteCount == 0) {
                return 0;
            }
            // Reads into a temporary array of byteCount bytes, then copies only the readCount
            // bytes actually read to offset.
            byte[] temp = new byte[byteCount];
            int readCount = read(temp);
            System.arraycopy(temp, 0, buffer, offset, readCount);
            return readCount;
        }

    }

    /**
     * 输出流包装器
     */
    private final class SocketOutputStream extends OutputStream {

        /**
         * 输出流数据
         *
         * @param oneByte   写入的数据
         * @throws IOException  写数据操作失败
         */
        @Override
        public void write(int oneByte) throws IOException {
            // A single byte is sent as a one-element array through the array write path.
            byte[] buffer = new byte[] { (byte) oneByte };
            write(buffer);
        }

        /**
         * 输出buffer中从0开始到buffer.length的数据
         *
         * @param buffer    实际写的数据
         * @throws IOException  写数据操作失败
         */
        @Override
        public void write(@NonNull byte[] buffer) throws IOException {
            write(buffer, 0, buffer.length);
        }

        /**
         * 输出buffer中的数据
         *
         * @param buffer    实际写入的数据
         * @param offset    此数据流最开始的位置
         * @param byteCount 要写的数据的长度
         * @throws IOException  写数据操作失败
         * @throws IndexOutOfBoundsException    参数异常
         */
        @Override
        public void write(@NonNull byte[] buffer, int offset, int byteCount) throws IOException {
            // Bounds check. The Integer.MAX_VALUE - offset test stops offset + byteCount from
            // overflowing before it is compared with the length.
            if (offset < 0 || offset > buffer.length || byteCount < 0 ||
                    Integer.MAX_VALUE - offset < byteCount || offset + byteCount > buffer.length) {
                throw new IndexOutOfBoundsException();
            }
            if (byteCount == 0) {
                return;
            }
            // The slice is copied into its own array because the native write takes a whole array.
            byte[] data = new byte[byteCount];
            System.arraycopy(buffer, offset, data, 0, byteCount);
            int writeLen = socketRequest.writeSSLDataNative(mSSLContext, data);
            // On want-write, the writeLen bytes already sent are cut from the front and the rest
            // is sent again; any other non-success code throws. For example, 100 bytes with
            // writeLen 60 leaves 40 bytes for the next call.
            while (ISECE_SUCCESS != socketRequest.errNo) {
                if (ISECE_ERROR_WANT_WRITE != socketRequest.errNo) {
                    throw new IOException("Write Data Failed, C/C++ retCode " + socketRequest.errNo);
                }
                data = Arrays.copyOfRange(data, writeLen, data.length);
                writeLen = socketRequest.writeSSLDataNative(mSSLContext, data);
            }
        }
    }

}
