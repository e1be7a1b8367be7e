/*
 * Lets callers hold only a long for each connection. initSSLClientNative builds a context and
 * registers a handle, connectWithIPNative opens the connection, the read, write and address
 * methods work on it, sslShutdownNative closes it and releaseSSLNative forgets the handle, and
 * calls have to follow this order. The handle map is static and shared by every instance, while
 * errNo belongs to one instance, so a handle from one instance also works with another.
 * sslShutdownNative, releaseSSLNative and the address methods leave errNo unchanged.
 */
package cn.com.brivotia.mobile.android.net;

import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.gm.tls.SSLContextImpl;
import cn.com.brivotia.mobile.gm.tls.TlcpSocket;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GM TLS client of InfosecSocket. Handles stand for a context (trust and certificates) and, once
 * connected, its TLCP connection; errNo holds the ISECE_* code of the last call.
 */
public class InfosecSocketRequest {
    /**
     * Starts at 1 so 0 can mean failure from initSSLClientNative and no connection from
     * getSocketNative.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);
    /**
     * Each entry is {context, param, socket}, and the socket slot stays null until
     * connectWithIPNative fills it; the concurrent map lets threads register and look up handles
     * at the same time.
     */
    private static final Map<Long, Object[]> HANDLES = new ConcurrentHashMap<>();

    int errNo;

    private static SSLContextImpl context(long handle) {
        Object[] entry = HANDLES.get(handle);
        return entry == null ? null : (SSLContextImpl) entry[0];
    }

    private static TlcpSocket socket(long handle) {
        Object[] entry = HANDLES.get(handle);
        return entry == null ? null : (TlcpSocket) entry[2];
    }

    long initSSLClientNative(InfosecSocketParam param, Jointer jointer) {
        try {
            SSLContextImpl context = TlcpConnector.context(param.getCaFile() == null ? new String[0] : param.getCaFile(),
                    param.getSignCert(), param.getSignKey(), param.getEncCert(), param.getEncKey());
            long handle = NEXT.getAndIncrement();
            HANDLES.put(handle, new Object[]{context, param, null});
            errNo = InfosecSocket.ISECE_SUCCESS;
            return handle;
        } catch (IOException e) {
            // Any IOException while building the context becomes ISECE_ERROR_SSL_ROOT, with 0 as
            // the handle.
            errNo = InfosecSocket.ISECE_ERROR_SSL_ROOT;
            return 0;
        }
    }

    int connectWithIPNative(long handle, String ip, int port) {
        Object[] entry = HANDLES.get(handle);
        if (entry == null) {
            // Returns the code it sets, so an unknown or released handle gives ISECE_ERROR_HANDLE.
            return errNo = InfosecSocket.ISECE_ERROR_HANDLE;
        }
        InfosecSocketParam param = (InfosecSocketParam) entry[1];
        try {
            // Seconds become milliseconds: a connectTimeout of 0 becomes 1000 and 5 becomes 5000,
            // while a responseTimeout of 3 becomes 3000.
            entry[2] = TlcpConnector.open(ip, port, Math.max(param.getConnectTimeout(), 1) * 1000, param.getResponseTimeout() * 1000, context(handle));
            return errNo = InfosecSocket.ISECE_SUCCESS;
        } catch (IOException e) {
            return errNo = InfosecSocket.ISECE_ERROR_SSL;
        }
    }

    /**
     * Closes the connection but keeps the handle and its socket slot, so socket(handle) still
     * returns the closed socket.
     */
    void sslShutdownNative(long handle) {
        TlcpSocket socket = socket(handle);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    void releaseSSLNative(long handle) {
        // Does not close the socket, so sslShutdownNative has to come first.
        HANDLES.remove(handle);
    }

    String sslGetClientIPNative(long handle) {
        TlcpSocket socket = socket(handle);
        return socket == null ? null : socket.getLocalAddress().getHostAddress();
    }

    long getSocketNative(long handle) {
        // The value given is the handle itself, not a system descriptor, and
        // getSocketAddressNative takes it as fd.
        return socket(handle) == null ? 0 : handle;
    }

    /** "ip:port" of the local (kind 0) or remote end */
    String getSocketAddressNative(long fd, int kind) {
        TlcpSocket socket = socket(fd);
        if (socket == null) {
            return null;
        }
        return kind == 0 ? socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort()
                : socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    byte[] readSSLDataNative(long handle, int maxLen) {
        TlcpSocket socket = socket(handle);
        if (socket == null) {
            errNo = InfosecSocket.ISECE_INVALID_SOCKET;
            return null;
        }
        try {
            // Allocates maxLen bytes per call; read returns as soon as some data has arrived, and
            // the copy trims the array to the bytes read.
            byte[] buffer = new byte[maxLen];
            int n = socket.getInputStream().read(buffer, 0, maxLen);
            // -1 marks the end of the stream and is reported as ISECE_ERROR_ZERO_RETURN.
            if (n < 0) {
                errNo = InfosecSocket.ISECE_ERROR_ZERO_RETURN;
                return null;
            }
            errNo = InfosecSocket.ISECE_SUCCESS;
            return Arrays.copyOf(buffer, n);
        } catch (IOException e) {
            errNo = InfosecSocket.ISECE_ERROR_SSL;
            return null;
        }
    }

    int sslPendingNative(long handle) {
        TlcpSocket socket = socket(handle);
        try {
            // Bytes readable without blocking; 0 covers no connection and an error alike.
            return socket == null ? 0 : socket.getInputStream().available();
        } catch (IOException e) {
            return 0;
        }
    }

    int writeSSLDataNative(long handle, byte[] data) {
        TlcpSocket socket = socket(handle);
        if (socket == null) {
            errNo = InfosecSocket.ISECE_INVALID_SOCKET;
            return 0;
        }
        try {
            socket.getOutputStream().write(data);
            errNo = InfosecSocket.ISECE_SUCCESS;
            // write either sends every byte or throws, so success reports the full length, while
            // failure gives 0 and leaves the cause in errNo.
            return data.length;
        } catch (IOException e) {
            errNo = InfosecSocket.ISECE_ERROR_SSL;
            return 0;
        }
    }
}
