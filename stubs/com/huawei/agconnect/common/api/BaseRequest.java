// Stand-in for Huawei's HMS/AGConnect SDK (not served by any registry reached here): a request of the SDK's HTTP layer. send() posts it: the
// @Url field (static or instance) is the address, @Field fields make the JSON body and @Header fields
// the headers. Addresses on http://localhost go to the host:port of the manifest setting
// AGC_SERVICE_HOST, where the stand-in link service listens. Nothing is sent before
// AccessNetworkManager allows network access.
package com.huawei.agconnect.common.api;

import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.https.annotation.Field;
import com.huawei.agconnect.https.annotation.Header;
import com.huawei.agconnect.https.annotation.Url;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BaseRequest {
    private String sdkServiceName;
    private String sdkVersion;

    public void setSdkServiceName(String sdkServiceName) {
        this.sdkServiceName = sdkServiceName;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /** The reply body; IOException for a failed call or a status other than 200. */
    public String send() throws IOException {
        if (!com.huawei.agconnect.common.network.AccessNetworkManager.getInstance().canAccessNetwork()) {
            throw new IOException("network access not allowed");
        }
        String url = null;
        Map<String, Object> body = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        try {
            for (Class<?> type = getClass(); type != BaseRequest.class; type = type.getSuperclass()) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object value = field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : this);
                    if (field.isAnnotationPresent(Url.class)) {
                        url = (String) value;
                    } else if (field.isAnnotationPresent(Field.class) && value != null) {
                        body.put(field.getAnnotation(Field.class).value(), value);
                    } else if (field.isAnnotationPresent(Header.class) && value != null) {
                        headers.put(field.getAnnotation(Header.class).value(), String.valueOf(value));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(service(url)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("sdk_service_name", sdkServiceName);
            connection.setRequestProperty("sdk_version", sdkVersion);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
                return reply.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String service(String url) throws IOException {
        if (url.startsWith("http://localhost/")) {
            try {
                android.content.Context context = AGConnectInstance.getInstance().getContext();
                String host = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("AGC_SERVICE_HOST");
                return "http://" + host + url.substring("http://localhost".length());
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                throw new IOException("no AGC_SERVICE_HOST setting", e);
            }
        }
        return url;
    }
}
