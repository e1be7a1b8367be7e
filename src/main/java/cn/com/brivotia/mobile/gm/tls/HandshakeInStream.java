/*
 * Cursor over one handshake message body. Big-endian integers and length-prefixed byte vectors are
 * read in order, and each read advances pos. Any read past the end throws SSLHandshakeException.
 */
package cn.com.brivotia.mobile.gm.tls;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

/**
 * Reads the fields of one handshake message body.
 */
final class HandshakeInStream {
    private final byte[] data;
    private int pos;

    HandshakeInStream(byte[] data) {
        this.data = data;
    }

    private void need(int n) throws IOException {
        // For getBytes nothing is consumed when this check fails. Multi-byte integers read byte by
        // byte, so one can fail after part of it is consumed.
        if (pos + n > data.length) {
            throw new SSLHandshakeException("truncated handshake message");
        }
    }

    int getInt8() throws IOException {
        need(1);
        return data[pos++] & 0xff;
    }

    int getInt16() throws IOException {
        // Java evaluates the left operand first, so the first byte read is the high byte; for
        // example, 0x01 0x02 gives 258.
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws IOException {
        return (getInt8() << 16) | getInt16();
    }

    byte[] getBytes(int n) throws IOException {
        need(n);
        byte[] b = Arrays.copyOfRange(data, pos, pos + n);
        pos += n;
        return b;
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }

    boolean available() {
        return pos < data.length;
    }
}
