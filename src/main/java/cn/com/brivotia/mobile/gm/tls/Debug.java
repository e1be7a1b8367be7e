/*
 * Reads the gmtls.debug property once, when the class loads. getInstance returns null when the
 * property is unset and a Debug object otherwise. isOn matches options as substrings, so "all"
 * turns on every option.
 */
package cn.com.brivotia.mobile.gm.tls;

import java.io.PrintStream;

/**
 * Handshake tracing, switched on by the system property "gmtls.debug" (e.g. "all" or "verbose").
 */
final class Debug {
    private static final String OPTIONS = System.getProperty("gmtls.debug", "");

    static Debug getInstance(String name) {
        return OPTIONS.isEmpty() ? null : new Debug();
    }

    static boolean isOn(String option) {
        return OPTIONS.contains("all") || OPTIONS.contains(option);
    }

    static void println(PrintStream s, String message, byte[] data) {
        StringBuilder hex = new StringBuilder(message).append(": ");
        for (byte b : data) {
            // Each byte is written as two lowercase hex digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        s.println(hex);
    }
}
