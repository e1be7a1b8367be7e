/*
 * Presents InfosecHttpRequest through the HttpURLConnection API, holding every setting in one
 * InfosecHttpParam that is handed over when the request runs. connect sends nothing over the
 * network; the request goes out on the first getInputStream, as GET or POST per the method. Bytes
 * written earlier to getOutputStream become the POST body. That call stores the raw response
 * header text, the body string and responseCode, and the header accessors parse the stored text on
 * each call. Because connect only sets connected, after which the request-property and certificate
 * setters throw, all configuration must come before getInputStream.
 */
package cn.com.brivotia.mobile.android.net;

import android.net.http.HttpResponseCache;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.Jointer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * --- 国密HTTPURLConnection
 */
@Keep
public class InfosecHttpsURLConnection extends HttpURLConnection {
    /**
     * Only these two exact upper-case names pass setRequestMethod; the LinkedHashSet keeps their
     * order for the error text "[GET, POST]".
     */
    private static final Set<String> METHODS = new LinkedHashSet<String>(Arrays.asList("GET", "POST"));
    private InfosecHttpRequest httpRequest;
    private InfosecHttpParam httpParam;
    private ByteArrayOutputStream outputStream;
    private ByteArrayInputStream inputStream;
    private String responseHeader;
    private String responseBody;
    private boolean useCaches;
    private HttpResponseCache httpCache;

    /**
     * Any protocol other than "http" is treated as 443.
     */
    private int getDefaultPort(@NonNull String protocol) {
        if (TextUtils.equals("http", protocol)) {
            return 80;
        }
        return 443;
    }

    /**
     * The full URL string becomes the param's server URL, and both timeouts start at 30 s until
     * the setters change them.
     */
    InfosecHttpsURLConnection(@NonNull URL url) {
        super(url);
        this.httpRequest = new InfosecHttpRequest();
        this.httpParam = new InfosecHttpParam();
        this.httpParam.setConnectTimeout(30 * 1000); // 默认设置连接超时时间为30s
        this.httpParam.setRequestTimeout(30 * 1000); // 默认设置接收数据超时时间为30s

        this.httpParam.setServerURL(url.toString());
    }

    @Override
    public void addRequestProperty(@NonNull String field, @NonNull String newValue) {
        // The header map holds one String per name, so adding never produces two values for the
        // same name.
        setRequestProperty(field, newValue);
    }

    @Override
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
    }

    @Override
    public void disconnect() {
        inputStream = null;
        outputStream = null;
        httpRequest.close();
        connected = false;
    }

    public String getClientIP() {
        return httpRequest.getClientIP();
    }

    @Override
    public int getConnectTimeout() {
        return httpParam.getConnectTimeout();
    }

    public File getCookieFile() {
        String fileName = httpParam.getCookieFile();
        if (!TextUtils.isEmpty(fileName)) {
            File cookieFile = new File(fileName);
            return cookieFile;
        }
        return null;
    }

    @Override
    public InputStream getErrorStream() {
        // Built from the request's latest error state, e.g. errNo 35 with an exception text gives
        // "35:" followed by that text.
        String message = httpRequest.getErrNo() + ":" + httpRequest.getErrMsg();
        InputStream inputStream = new ByteArrayInputStream(message.getBytes());
        return inputStream;
    }

    @SuppressWarnings("StringSplitter")
    @Override
    public String getHeaderField(int index) {
        if (TextUtils.isEmpty(responseHeader)) {
            return null;
        }
        // The header is split on CRLF, so index 0 is the status line and an index past the end
        // gives null.
        String[] headerFieldsArray = TextUtils.split(responseHeader, CRLF);
        return index < headerFieldsArray.length ? headerFieldsArray[index] : null;
    }

    @SuppressWarnings("StringSplitter")
    @Override
    public String getHeaderFieldKey(int index) {
        if (TextUtils.isEmpty(responseHeader)) {
            return null;
        }
        String[] headerFields = TextUtils.split(responseHeader, CRLF);
        if (index >= headerFields.length) {
            return null;
        }
        // The status line contains no ": ", so index 0 returns the whole status line as the key.
        String[] headerKeyValue = TextUtils.split(headerFields[index], COLON_SPACE);
        return headerKeyValue[0];
    }

    @SuppressWarnings("StringSplitter")
    @Override
    public Map<String, List<String>> getHeaderFields() {
        if (TextUtils.isEmpty(responseHeader)) {
            return null;
        }
        String[] headerFieldsArray = TextUtils.split(responseHeader, CRLF);
        if (headerFieldsArray == null || headerFieldsArray.length <= 0) {
            return null;
        }
        // Header names are matched without regard to case, as HTTP has them.
        Map<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (String headerField : headerFieldsArray) {
            // The status line is skipped. Every other line splits at ": " and its value at ";", so
            // "Content-Type: text/html; charset=UTF-8" gives ["text/html", " charset=UTF-8"] with
            // the leading space kept. A repeated name keeps only its last line.
            if (TextUtils.isEmpty(headerField) || headerField.startsWith("HTTP/")) {
                continue;
            }
            String[] headerKeyValue = TextUtils.split(headerField, COLON_SPACE);
            String headerFieldKey = headerKeyValue[0];
            String[] headerFieldValueArray = TextUtils.split(headerKeyValue[1], SEMICOLON);
            List<String> headerFieldValue = new ArrayList<String>(headerFieldValueArray.length);
            headerFieldValue.addAll(Arrays.asList(headerFieldValueArray));
            map.put(headerFieldKey, headerFieldValue);
        }
        return map;
    }

    @Override
    public InputStream getInputStream() throws ProtocolException {
        // Once a non-empty body is stored, later calls return a new stream over it without sending
        // the request again.
        if (!TextUtils.isEmpty(responseBody)) {
            inputStream = new ByteArrayInputStream(responseBody.getBytes());
            return inputStream;
        }
        if (!doInput) {
            throw new ProtocolException("This protocol does not support input");
        }
        // Only a non-empty buffer becomes the post field, and it is sent only when the method is
        // POST.
        boolean hasOutput = (null != outputStream && outputStream.size() > 0);
        if (hasOutput) {
            httpParam.setPostField(outputStream.toByteArray());
        }
        responseBody = null;
        // HttpURLConnection's method defaults to GET, and setRequestMethod admits only GET and
        // POST, so one of these branches runs.
        if ("GET".equalsIgnoreCase(method)) {
            responseBody = httpRequest.get(httpParam);
        } else if ("POST".equalsIgnoreCase(method)) {
            responseBody = httpRequest.post(httpParam);
        }
        responseHeader = httpRequest.getHeader();
        responseCode = httpRequest.responseCode;

        // When neither header nor body arrived, disconnect releases the request's context; connect
        // then marks the connection made in every case, locking the setters.
        if (TextUtils.isEmpty(responseHeader) && TextUtils.isEmpty(responseBody)) {
            disconnect();
        }
        connect();

        if (!TextUtils.isEmpty(responseBody)) {
            inputStream = new ByteArrayInputStream(responseBody.getBytes());
        } else {
            // An empty or missing body yields an empty stream rather than null; getErrorStream
            // carries the failure details.
            inputStream = new ByteArrayInputStream(new byte[0]);
        }
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        // Every call starts a new buffer, so bytes written to an earlier stream are dropped;
        // doOutput is not checked.
        outputStream = new ByteArrayOutputStream();
        return outputStream;
    }

    @Override
    public Permission getPermission() throws IOException {
        super.getPermission();
        URL url = getURL();
        String address = url.getHost();
        int port = url.getPort() != -1 ? url.getPort() : getDefaultPort(url.getProtocol());
        return new SocketPermission(address + ":" + port, "connect, resolve");
    }

    @Override
    public int getReadTimeout() {
        return httpParam.getRequestTimeout();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        if (connected) {
            throw new IllegalStateException("Cannot access request header fields after connection is set");
        }

        // Returns null rather than an empty map when no header is set, and each value list has
        // exactly one element.
        HashMap<String, String> properties = httpParam.getHeaders();
        if (properties == null || properties.size() <= 0) {
            return null;
        }

        HashMap<String, List<String>> result = new HashMap<String, List<String>>(properties.size());
        Iterator<Entry<String, String>> it = properties.entrySet().iterator();
        while (it.hasNext()) {
            List<String> value = new ArrayList<String>();
            Entry<String, String> entry = it.next();
            value.add(entry.getValue());
            result.put(entry.getKey(), value);
        }
        return result;
    }

    @Override
    public String getRequestProperty(@NonNull String field) {
        if (connected) {
            throw new IllegalStateException("Cannot access request header fields after connection is set");
        }
        HashMap<String, String> properties = httpParam.getHeaders();
        // Looked up in the HashMap by exact name, so unlike the response headers the case must
        // match.
        return properties.get(field);
    }

    public String getTrustCert() {
        return httpParam.getCaFile();
    }

    @Override
    public boolean getUseCaches() {
        return useCaches;
    }

    public String getUserAgent() {
        return httpParam.getUserAgent();
    }

    /**
     * The sign certificate and key are required; the encryption pair and SSL password may be null
     * and are stored as given.
     */
    public void setClientCert(@NonNull String signCert, @NonNull String signKey, String encCert, String encKey, String sslPasswd) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }
        if (TextUtils.isEmpty(signCert) || TextUtils.isEmpty(signKey)) {
            throw new IllegalArgumentException("signCert is empty");
        }
        httpParam.setSignCert(signCert);
        httpParam.setSignKey(signKey);
        httpParam.setEncCert(encCert);
        httpParam.setEncKey(encKey);
        httpParam.setSslPasswd(sslPasswd);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        httpParam.setConnectTimeout(timeoutMillis);
    }

    public void setCookieFile(File cookieFile) {
        if (connected) {
            throw new IllegalStateException("Cannot set cookieFile after connection is made");
        }
        // A null file is ignored and leaves any earlier cookie file in place.
        if (null != cookieFile) {
            httpParam.setCookieFile(cookieFile.getPath());
        }
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        super.setIfModifiedSince(newValue);
        // Formats the time as an HTTP date in GMT, e.g. 1000 gives "Thu, 01 Jan 1970 00:00:01
        // GMT"; a value of 0 removes the header instead.
        if (0 != ifModifiedSince) {
            SimpleDateFormat sdf = new SimpleDateFormat
                    ("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            sdf.setLenient(false);  //设置解析期间是否宽容  
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));  //设置时区为GMT  
            httpParam.addHeader("If-Modified-Since", sdf.format(new Date(ifModifiedSince)));
        } else {
            httpParam.getHeaders().remove("If-Modified-Since");
        }
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        httpParam.setRequestTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(@NonNull String method) throws ProtocolException {
        // Matching is case-sensitive, so "post" is rejected.
        if (!METHODS.contains(method)) {
            throw new ProtocolException("Expected one of " + METHODS + " but was " + method);
        }
        this.method = method;
    }

    @Override
    public void setRequestProperty(@NonNull String field, @NonNull String newValue) {
        if (connected) {
            throw new IllegalStateException("Cannot add request property after connection is made");
        }
        httpParam.addHeader(field, newValue);
    }

    public void setTrustCert(@NonNull String trustCert) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }
        httpParam.setCaFile(trustCert);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        super.setUseCaches(newValue);
        this.useCaches = newValue;

        try {
            // Installs the platform HttpResponseCache in an HTTP_CACHE folder under the app cache
            // directory, limited to 20 MiB (20971520 bytes). An IOException is only printed, and
            // the useCaches flag is set either way.
            File cacheDir = new File(IMSSdk.mContext.getCacheDir(), "HTTP_CACHE");
            long httpCacheSize = 20 * 1024 * 1024;

            //HttpURLConnection的cache
            httpCache = HttpResponseCache.install(cacheDir, httpCacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setUserAgent(String userAgent) {
        if (connected) {
            throw new IllegalStateException("Cannot set userAgent after connection is made");
        }
        httpParam.setUserAgent(userAgent);
    }

    @Override
    public boolean usingProxy() {
        // Requests go straight to the URL's host through InfosecHttpRequest, so this reports
        // false.
        return false;
    }

    @Override
    public String getHeaderField(@NonNull String field) {
        // Values come back joined with ";", reversing the split in getHeaderFields, e.g.
        // ["text/html", " charset=UTF-8"] gives "text/html; charset=UTF-8"; the name is matched
        // ignoring case.
        Map<String, List<String>> headers = getHeaderFields();
        if (headers == null || headers.size() <= 0) {
            return null;
        }
        List<String> headerValue = headers.get(field);
        if (headerValue == null || headerValue.size() <= 0) {
            return null;
        }
        StringBuilder valueStringBuilder = new StringBuilder();
        for (String filedValue : headerValue) {
            valueStringBuilder.append(filedValue.concat(SEMICOLON_STRING));
        }
        String valueString = valueStringBuilder.toString();
        if (valueString.endsWith(SEMICOLON_STRING)) {
            valueString = valueString.substring(0, valueString.length() - 1);
        }
        return valueString;
    }

    /**
     * Patterns for TextUtils.split: CRLF separates header lines, ": " separates name from value,
     * and ";" separates values.
     */
    private static final Pattern CRLF = Pattern.compile("\r\n");
    private static final Pattern SEMICOLON = Pattern.compile(";");
    private static final Pattern COLON_SPACE = Pattern.compile(": ");
    private static final String SEMICOLON_STRING = ";";

    /**
     * 设置客户端证书
     *
     * @param certAlias 证书别名
     * @param certPIN   证书密码
     */
    public void setClientCert(@NonNull String certAlias, @NonNull String certPIN) {
        if (connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is made");
        }
        if (TextUtils.isEmpty(certAlias) || TextUtils.isEmpty(certPIN)) {
            throw new IllegalArgumentException("certAlias or certPIN is empty");
        }
        // In collaborative mode, a Jointer set to the certificate alias is also attached to the
        // param; the alias and PIN are stored in every mode.
        if (IMSSdk.isCollaborative()) {
            Jointer jointer = new Jointer();
            jointer.setUser(certAlias);
            httpParam.setJointer(jointer);
        }
        httpParam.setCertAlias(certAlias);
        httpParam.setCertPIN(certPIN);
    }
}
