package cn.com.brivotia.mobile.gm.tls;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A handshake message: its type, body length, how it is written and how it is traced.
 */
abstract class HandshakeMessage {
    /**
     * Null unless gmtls.debug is set, so check it before tracing.
     */
    static final Debug debug = Debug.getInstance("ssl");

    abstract int messageType();

    abstract int messageLength();

    abstract void send(HandshakeOutStream s) throws IOException;

    abstract void print(PrintStream s) throws IOException;
}
