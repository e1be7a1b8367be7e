/*
 * Turns each java.util.logging record into one JSON object on a single line that ends with a
 * newline. The object gathers a local timestamp, device details, app and SDK versions, an optional
 * user block, record metadata, the message or its parameters, and a flattened stack trace. Device
 * and package data are read through the static IMSSdk.mContext, so that context must be set before
 * any record is formatted. JSON or package lookup errors are printed, and format then returns
 * null.
 */
package cn.com.brivotia.mobile.android.log;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.device.DeviceInfo;
import cn.com.brivotia.mobile.android.managers.CertManager;

import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonLogFormatter extends Formatter {

    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07"; larger values are appended
     * unchanged.
     */
    private void appendTwoDigits(StringBuilder sb, int n) {
        if (n < 10) sb.append('0');
        sb.append(n);
    }

    @Override
    public String format(LogRecord r) {
        try {
            JSONObject log = new JSONObject();
            StringBuilder str = new StringBuilder();
            appendTimestamp(str, r.getMillis());
            log.put("date", str.toString());
            log.put("millis", r.getMillis());

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("identifier", DeviceInfo.getIdentifier(IMSSdk.mContext));
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("network_type", DeviceInfo.getNetworkType(IMSSdk.mContext));
            deviceInfo.put("platform", "Android");
            deviceInfo.put("sys_version", Build.VERSION.SDK_INT);
            log.put("device", deviceInfo);

            JSONObject appInfo = new JSONObject();
            PackageManager pm = IMSSdk.mContext.getPackageManager();
            String packageName = IMSSdk.mContext.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInfo.put("app_version", packageInfo.versionName);
            appInfo.put("packageName", packageName);
            appInfo.put("sdk_version", "3.0.7.0");
            appInfo.put("core_sdk_version", IMSSdk.version());
            log.put("app", appInfo);

            // A String parameter starting with "userName" is split on ":" and adds a user block;
            // "userName:u1" gives user_name "u1" and its cert_dn from CertManager. Only the second
            // piece is used, and a later match replaces an earlier one.
            if (r.getParameters() != null && r.getParameters().length > 0) {
                for (Object param : r.getParameters()) {
                    if (param instanceof String && ((String) param).startsWith("userName")) {
                        String[] userArr = ((String) param).split(":");
                        if (userArr.length >= 2) {
                            JSONObject userInfo = new JSONObject();
                            userInfo.put("user_name", userArr[1]);
                            userInfo.put("cert_dn", new CertManager(IMSSdk.mContext).getCertField(userArr[1], 0));
                            log.put("user", userInfo);
                        }
                    }
                }
            }

            log.put("sequence", r.getSequenceNumber());
            String name = r.getLoggerName();
            if (name != null) {
                log.put("mLogger", name);
            }
            log.put("level", r.getLevel().toString());

            if (r.getSourceClassName() != null) {
                log.put("class", r.getSourceClassName());
            }

            if (r.getSourceMethodName() != null) {
                log.put("method", r.getSourceMethodName());
            }

            log.put("thread", r.getThreadID());

            if (r.getMessage() != null) {
                // formatMessage localizes through the record's bundle and fills {0}-style
                // placeholders from the parameters.
                log.put("message", formatMessage(r));
            }

            ResourceBundle catalog = r.getResourceBundle();
            if (catalog != null) {
                // Key and catalog name are recorded only when the bundle has the message as a key;
                // a missing key throws and is ignored.
                try {
                    String translation = catalog.getString(r.getMessage());
                    if (translation != null) {
                        log.put("key", r.getMessage());
                        log.put("catalog", r.getResourceBundleName());
                    }
                } catch (Exception ignore) {
                }
            }

            Object[] params = r.getParameters();
            // Parameters are listed raw as param_0, param_1 and so on only when the message has no
            // '{', that is, when they were not substituted into it.
            if (params != null && params.length != 0 && r.getMessage().indexOf('{') == -1) {
                for (int i = 0; i < params.length; i++) {
                    log.put("param_".concat(String.valueOf(i)), params[i].toString());
                }
            }

            if (r.getThrown() != null) {
                Throwable t = r.getThrown();
                // A thrown exception replaces the formatted message with the exception's toString.
                log.put("message", t.toString());

                StackTraceElement[] trace = t.getStackTrace();

                // Each frame i becomes class_i, method_i and line_i; line_i is left out for
                // negative line numbers, which mark unknown or native frames.
                for (int i = 0; i < trace.length; i++) {
                    StackTraceElement elt = trace[i];
                    log.put("class_".concat(String.valueOf(i)), elt.getClassName());
                    log.put("method_".concat(String.valueOf(i)), elt.getMethodName());

                    if (elt.getLineNumber() >= 0) {
                        log.put("line_".concat(String.valueOf(i)), elt.getLineNumber());
                    }
                }
            }


            String sss = log.toString().concat("\n");

            return sss;
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void appendTimestamp(StringBuilder sb, long timestamp) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timestamp);
        // Writes local time as year-month-dayThh:mm:ss with no milliseconds or zone; MONTH is
        // zero-based, so March (2) is written as "03".
        sb.append(cal.get(GregorianCalendar.YEAR));
        sb.append('-');
        appendTwoDigits(sb, cal.get(GregorianCalendar.MONTH) + 1);
        sb.append('-');
        appendTwoDigits(sb, cal.get(GregorianCalendar.DATE));
        sb.append('T');
        appendTwoDigits(sb, cal.get(GregorianCalendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwoDigits(sb, cal.get(GregorianCalendar.MINUTE));
        sb.append(':');
        appendTwoDigits(sb, cal.get(GregorianCalendar.SECOND));
    }
}
