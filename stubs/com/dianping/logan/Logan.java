// Stand-in for the Logan log library (com.dianping.android.sdk:logan, not served): it writes log
// lines ("millis<TAB>type<TAB>text") to a file per day under the configured path, flushes them, and
// uploads a day's file by HTTP POST to the URL a call gives, with the app's ids as headers. The real
// library also encrypts the file; this one keeps it plain.
package com.dianping.logan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shares one static append writer for the current day's file. w opens it on first use or when the
 * date changes, and writes nothing once that file reaches maxFile. f closes it, so s, which calls
 * f before reading the file on its own thread, sees everything w wrote. init must run first,
 * because file paths come from its config.
 */
public class Logan {
    private static LoganConfig config;
    private static Writer writer;
    private static String writerDay;

    public static synchronized void init(LoganConfig loganConfig) {
        config = loganConfig;
        new File(config.path).mkdirs();
    }

    private static File file(String day) {
        return new File(config.path, day + ".log");
    }

    public static synchronized void w(String log, int type) {
        try {
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (writer == null || !day.equals(writerDay)) {
                f();
                if (file(day).length() >= config.maxFile) {
                    return;
                }
                writer = new FileWriter(file(day), true);
                writerDay = day;
            }
            writer.write(System.currentTimeMillis() + "\t" + type + "\t" + log.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            writer = null;
        }
    }

    public static synchronized void f() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    public static void s(final String url, final String date, final String appId, final String unionId, final String deviceId,
                         final String buildVersion, final String appVersion, final SendLogCallback callback) {
        new Thread(() -> {
            int status = -1;
            byte[] reply = new byte[0];
            try {
                f();
                byte[] log = Files.readAllBytes(file(date).toPath());
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "binary/octet-stream");
                connection.setRequestProperty("fileDate", date);
                connection.setRequestProperty("appId", appId);
                connection.setRequestProperty("unionId", unionId);
                connection.setRequestProperty("deviceId", deviceId);
                connection.setRequestProperty("buildVersion", buildVersion);
                connection.setRequestProperty("appVersion", appVersion);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(log);
                }
                status = connection.getResponseCode();
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    reply = body.toByteArray();
                }
            } catch (IOException e) {
                reply = String.valueOf(e).getBytes();
            }
            callback.onLogSendCompleted(status, reply);
        }, "logan-upload").start();
    }
}
