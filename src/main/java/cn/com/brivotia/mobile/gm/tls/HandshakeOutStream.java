/*
 * Collects handshake fields in memory, in write order, as one byte array.
 */
package cn.com.brivotia.mobile.gm.tls;

import java.io.ByteArrayOutputStream;

/**
 * Writes handshake fields: integers big-endian, vectors with a 1-, 2- or 3-byte length.
 */
final class HandshakeOutStream extends ByteArrayOutputStream {

    void putInt8(int i) {
        write(i);
    }

    void putInt16(int i) {
        // write(int) keeps only the low 8 bits, so shifting before each write emits big-endian
        // bytes; for example, 258 gives 0x01 0x02.
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) {
        write(i >> 16);
        putInt16(i);
    }

    void putBytes8(byte[] b) {
        putInt8(b.length);
        write(b, 0, b.length);
    }

    void putBytes16(byte[] b) {
        putInt16(b.length);
        write(b, 0, b.length);
    }

    void putBytes24(byte[] b) {
        putInt24(b.length);
        write(b, 0, b.length);
    }
}
