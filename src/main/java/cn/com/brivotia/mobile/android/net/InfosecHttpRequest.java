/*
 * Performs single HTTP/1.1 exchanges over a raw socket, using TlcpConnector for https URLs and a
 * plain Socket for http. Each instance holds a context id from a counter shared by all instances.
 * That id keys the static CONTEXTS map, which holds the request's InfosecHttpParam, and
 * CLIENT_IPS, which holds the local address last used. A request call stores the caller's param
 * under the id and clears the error fields. perform then connects, sends and reads back the body
 * while filling responseCode, header and the client IP. Multipart parts are collected beforehand
 * in the static FORMS map under a form handle, and close drops the context entries and sets the id
 * to 0.
 */
package cn.com.brivotia.mobile.android.net;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * 国密HTTP请求类
 */
@Keep
public class InfosecHttpRequest {

    /**
     * Error state of the latest request: reset to 0 and null before each one, then set by perform
     * or performDownloadNative on failure.
     */
    @Keep
    private int errNo;
    @Keep
    private String errMsg;
    @Keep
    private String debugLog;
    @Keep
    private String contentType;
    /**
     * Status code of the last response; -1 until a status line has been parsed.
     */
    protected int responseCode = -1;
    /**
     * Id of this instance's entry in CONTEXTS; ids start at 1, so 0 means closed.
     */
    private long context;
    /**
     * Handle of the form being built; 0 means no parts yet, and the first formAdd call replaces it
     * with a fresh id.
     */
    private long formHandle = 0;
    private ProgressCallback progressCallback;
    private byte[] header;// 响应头原始字节，由本地代码填充

    /**
     * The 0 check makes a second close a no-op; afterwards the context's param and client IP
     * entries are gone.
     */
    public void close() {
        if (0 != context) {
            closeConnectNative(context);
            deleteContextNative(context, this);
            context = 0;
        }
    }

    /**
     * True only when performDownloadNative returns 0, that is, an HTTP 200 reply whose body was
     * written to the param's file path.
     */
    public boolean downloadFile(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        return 0 == performDownloadNative(context);
    }

    /**
     * 表单添加字节流
     *
     * @param name            参数名
     * @param buffer          要上传文件的字节流
     * @param fileName        上传的文件名
     * @param fileContentType 上传的文件类型
     */
    public void formAddBuffer(String name, byte[] buffer, String fileName, String fileContentType) {
        // Each call appends one part in call order; storing the returned handle makes later parts
        // join the same form.
        formHandle = formAddBufferNative(formHandle, name, buffer, fileName, fileContentType);
    }

    /**
     * 表单添加文件
     *
     * @param name            参数名
     * @param fileName        上传的文件名
     * @param fileContentType 上传的文件类型
     */
    public void formAddFile(String name, String fileName, String fileContentType) {
        // The named file is read whole into memory now, not at send time; if reading fails the
        // handle comes back unchanged and no part is added.
        formHandle = formAddFileNative(formHandle, name, fileName, fileContentType);
    }

    /**
     * 清理 form 内存
     *
     * @param formHandle
     * @return
     */
    public long formFree(long formHandle) {
        return formFreeNative(formHandle);
    }

    /**
     * Returns null both when the request failed and when the body is empty; getErrNo is nonzero
     * only in the first case. Bytes are decoded with the platform default charset.
     */
    public String get(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        byte[] resp = performGetNative(context);
        if (null != resp && resp.length > 0) {
            return new String(resp);
        }
        return null;
    }

    public String getClientIP() {
        return getGMSSLClientIPNative(context);
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getErrNo() {
        return errNo;
    }

    public String getHeader() {
        return null == header ? null : new String(header);
    }

    /**
     * Form handle 0 makes performPostNative send the param's postField as the body, or an empty
     * body if that is null.
     */
    public String post(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        byte[] resp = performPostNative(context, 0);
        if (null != resp && resp.length > 0) {
            return new String(resp);
        }
        return null;
    }

    /**
     * Sends the collected parts as multipart/form-data; with no parts under formHandle it falls
     * back to the plain postField body, as post does.
     */
    public String postForm(@NonNull InfosecHttpParam param) {
        setConfigNative(context, param);
        initConnectNative(context);
        byte[] resp = performPostNative(context, formHandle);
        if (null != resp && resp.length > 0) {
            return new String(resp);
        }
        return null;
    }

    /**
     * Called from perform after each block of a non-chunked body; with no callback set it does
     * nothing.
     */
    @Keep
    public void progressCallback(long length, long successLen, float progress) {
        if (null != progressCallback) {
            progressCallback.onProgress(length, successLen, progress);
        }
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    @Keep
    public interface ProgressCallback {
        void onProgress(long length, long successLen, float progress);
    }

    public InfosecHttpRequest() {
        context = createContextNative();
    }

    /**
     * Shared by context ids and form handles, so the two never collide; starting at 1 keeps 0 free
     * as the "none" value.
     */
    private static final java.util.concurrent.atomic.AtomicLong NEXT = new java.util.concurrent.atomic.AtomicLong(1);
    private static final java.util.Map<Long, InfosecHttpParam> CONTEXTS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Each part is an Object array of name, bytes, file name and content type, in that order;
     * performPostNative reads them by these indexes.
     */
    private static final java.util.Map<Long, java.util.List<Object[]>> FORMS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Local address of each context's last connected socket, read by getClientIP.
     */
    private static final java.util.Map<Long, String> CLIENT_IPS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Nothing is held open between calls, since perform closes its socket itself.
     */
    @Keep
    private static int closeConnectNative(long context) {
        return 0;
    }

    @Keep
    private long createContextNative() {
        long id = NEXT.getAndIncrement();
        CONTEXTS.put(id, new InfosecHttpParam());
        return id;
    }

    @Keep
    private static void deleteContextNative(long context, InfosecHttpRequest request) {
        CONTEXTS.remove(context);
        CLIENT_IPS.remove(context);
    }

    private static long formAdd(long formHandle, Object[] part) {
        // Handle 0 starts a new form from NEXT; any other handle appends to its list, or to a new
        // list if none exists under it.
        long handle = formHandle == 0 ? NEXT.getAndIncrement() : formHandle;
        java.util.List<Object[]> parts = FORMS.get(handle);
        if (parts == null) {
            parts = new java.util.ArrayList<>();
            FORMS.put(handle, parts);
        }
        parts.add(part);
        return handle;
    }

    @Keep
    private static long formAddBufferNative(long formHandle, String name, byte[] buffer, String fileName, String fileContentType) {
        return formAdd(formHandle, new Object[]{name, buffer, fileName, fileContentType});
    }

    @Keep
    private static long formAddFileNative(long formHandle, String name, String fileName, String fileContentType) {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new java.io.File(fileName).toPath());
            // Only the base name of the path goes into the part, e.g. /data/files/a.txt is sent as
            // a.txt.
            return formAdd(formHandle, new Object[]{name, data, new java.io.File(fileName).getName(), fileContentType});
        } catch (java.io.IOException e) {
            return formHandle;
        }
    }

    @Keep
    private static long formFreeNative(long formHandle) {
        FORMS.remove(formHandle);
        return 0;
    }

    @Keep
    private int initConnectNative(long context) {
        // Clearing the error state here means getErrNo and getErrMsg reflect only the request that
        // follows.
        errNo = 0;
        errMsg = null;
        return 0;
    }

    @Keep
    private static String getGMSSLClientIPNative(long context) {
        return CLIENT_IPS.get(context);
    }

    /** One request over GM TLS (https) or plain TCP (http); the body, with responseCode and header set. */
    private byte[] perform(long context, String method, byte[] body, String contentType) {
        // The param is whatever setConfigNative last stored for this context.
        InfosecHttpParam param = CONTEXTS.get(context);
        java.net.Socket socket = null;
        try {
            java.net.URL url = new java.net.URL(param.getServerURL());
            boolean https = "https".equalsIgnoreCase(url.getProtocol());
            // A missing port falls back to 443 for https and 80 otherwise, and a connect timeout
            // of 0 or less becomes 30000 ms. The read timeout is passed on as given; on the plain
            // socket, 0 means no timeout.
            int port = url.getPort() > 0 ? url.getPort() : (https ? 443 : 80);
            int connectTimeout = param.getConnectTimeout() > 0 ? param.getConnectTimeout() : 30000;
            if (https) {
                socket = TlcpConnector.open(url.getHost(), port, connectTimeout, param.getRequestTimeout(),
                        TlcpConnector.context(new String[]{param.getCaFile()}, param.getSignCert(), param.getSignKey(), param.getEncCert(), param.getEncKey()));
            } else {
                socket = new java.net.Socket();
                socket.connect(new java.net.InetSocketAddress(url.getHost(), port), connectTimeout);
                socket.setSoTimeout(param.getRequestTimeout());
            }
            CLIENT_IPS.put(context, socket.getLocalAddress().getHostAddress());
            StringBuilder request = new StringBuilder(method).append(' ').append(url.getFile().isEmpty() ? "/" : url.getFile())
                    .append(" HTTP/1.1\r\nHost: ").append(url.getHost()).append(':').append(port).append("\r\n");
            for (java.util.Map.Entry<String, String> header : param.getHeaders().entrySet()) {
                // Caller headers named Content-Length or Connection are dropped, and so is
                // Content-Type when a multipart type is supplied, because this method writes those
                // itself. Names are compared ignoring case.
                if (!"Content-Length".equalsIgnoreCase(header.getKey()) && !"Connection".equalsIgnoreCase(header.getKey())
                        && !(contentType != null && "Content-Type".equalsIgnoreCase(header.getKey()))) {
                    request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            if (param.getUserAgent() != null) {
                request.append("User-Agent: ").append(param.getUserAgent()).append("\r\n");
            }
            if (contentType != null) {
                request.append("Content-Type: ").append(contentType).append("\r\n");
            }
            // GET passes a null body and so gets no Content-Length, while a POST always has a
            // body, so an empty one is sent with Content-Length: 0.
            if (body != null) {
                request.append("Content-Length: ").append(body.length).append("\r\n");
            }
            // Connection: close makes the server end the body by closing the socket, which the
            // read loop below relies on when no Content-Length is given.
            request.append("Connection: close\r\n\r\n");
            java.io.OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();

            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
            StringBuilder head = new StringBuilder();
            long length = -1;
            boolean chunked = false;
            // Header lines are read up to the blank line; "content-length:" is 15 characters, so
            // the value is what follows it.
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                head.append(line).append("\r\n");
                String lower = line.toLowerCase(java.util.Locale.ROOT);
                if (lower.startsWith("content-length:")) {
                    length = Long.parseLong(line.substring(15).trim());
                } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                    chunked = true;
                }
            }
            String status = head.length() == 0 ? "" : head.substring(0, head.indexOf("\r\n"));
            // The code is the second space-separated token of the status line, e.g. "HTTP/1.1 404
            // Not Found" gives 404.
            responseCode = Integer.parseInt(status.split(" ")[1]);
            // Keeps all header lines, status line first, joined by CRLF, for getHeader.
            header = head.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            java.io.ByteArrayOutputStream response = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            if (chunked) {
                // Each chunk-size line is hex with any ';' extension cut off, e.g. "1f4;x=y" gives
                // 500 bytes. The readLine after each chunk consumes its trailing CRLF, and a size
                // of 0 ends the body.
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    byte[] chunk = new byte[size];
                    in.readFully(chunk);
                    response.write(chunk);
                }
            } else {
                // Reads until Content-Length bytes have arrived or, with no length, until end of
                // stream. Each read is capped to the bytes still due, e.g. with 10000 expected and
                // 8192 read, it asks for 1808 more.
                for (int n; (length < 0 || response.size() < length) && (n = in.read(buffer, 0, (int) (length < 0 ? buffer.length
                        : Math.min(buffer.length, length - response.size())))) > 0; ) {
                    response.write(buffer, 0, n);
                    // Progress is a percentage of Content-Length, e.g. 8192 of 20000 gives 40.96,
                    // and 0 when the length is unknown.
                    progressCallback(length, response.size(), length > 0 ? 100f * response.size() / length : 0f);
                }
            }
            return response.toByteArray();
        } catch (Exception e) {
            // Any exception while connecting, sending or parsing sets errNo to 35 with the
            // exception text and returns null.
            errNo = 35;
            errMsg = e.toString();
            return null;
        } finally {
            // The socket is closed whatever the outcome, so every request uses a new connection.
            if (socket != null) {
                try {
                    socket.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    /**
     * Reads bytes up to LF, dropping every CR, and decodes them as UTF-8; at end of stream it
     * returns the partial line, or null if nothing was read.
     */
    private static String readLine(java.io.DataInputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    @Keep
    private int performDownloadNative(long context) {
        byte[] body = perform(context, "GET", null, null);
        // A transport failure keeps perform's errNo; a reply other than 200 sets errNo to the
        // status code, with errMsg such as "HTTP 404".
        if (body == null || responseCode != 200) {
            if (body != null) {
                errNo = responseCode;
                errMsg = "HTTP " + responseCode;
            }
            return errNo;
        }
        // The whole body is held in memory and written to the param's file path in one go; a write
        // failure returns 15.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(CONTEXTS.get(context).getFilePath())) {
            out.write(body);
            return 0;
        } catch (java.io.IOException e) {
            errMsg = e.toString();
            return errNo = 15;
        }
    }

    @Keep
    private byte[] performGetNative(long context) {
        return perform(context, "GET", null, null);
    }

    @Keep
    private byte[] performPostNative(long context, long formHandle) {
        java.util.List<Object[]> parts = FORMS.get(formHandle);
        // Without a form, the param's postField is the body, replaced by an empty array when null.
        if (formHandle == 0 || parts == null) {
            byte[] body = CONTEXTS.get(context).getPostField();
            return perform(context, "POST", body == null ? new byte[0] : body, null);
        }
        // The boundary embeds the current nanoTime in hex, so it changes between requests.
        String boundary = "----InfosecForm" + Long.toHexString(System.nanoTime());
        java.io.ByteArrayOutputStream form = new java.io.ByteArrayOutputStream();
        try {
            for (Object[] part : parts) {
                // Each part is written as a boundary line, a Content-Disposition with name and
                // optional filename, an optional Content-Type, a blank line, the bytes and a CRLF;
                // a closing boundary ending in "--" finishes the form.
                StringBuilder partHead = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(part[0]).append('"');
                if (part[2] != null) {
                    partHead.append("; filename=\"").append(part[2]).append('"');
                }
                partHead.append("\r\n");
                if (part[3] != null) {
                    partHead.append("Content-Type: ").append(part[3]).append("\r\n");
                }
                form.write(partHead.append("\r\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                form.write((byte[]) part[1]);
                form.write("\r\n".getBytes());
            }
            form.write(("--" + boundary + "--\r\n").getBytes());
        } catch (java.io.IOException e) {
            return null;
        }
        return perform(context, "POST", form.toByteArray(), "multipart/form-data; boundary=" + boundary);
    }

    @Keep
    private int setConfigNative(long context, InfosecHttpParam httpParam) {
        // The caller's param object itself is stored, replacing the entry made by
        // createContextNative, so later changes to that object affect this context.
        CONTEXTS.put(context, httpParam);
        return 0;
    }
}
