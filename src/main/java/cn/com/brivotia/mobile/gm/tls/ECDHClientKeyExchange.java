/*
 * Builds, writes and parses a TLS client key exchange handshake message that carries an
 * elliptic-curve public point. The wire form is a one-byte curve type fixed at 3 for a named
 * curve, then a two-byte curve id, then the point behind a one-byte length. The parsing
 * constructor accepts only type 3 with curve id 0 and rejects anything else with
 * SSLHandshakeException.
 */
package cn.com.brivotia.mobile.gm.tls;

import java.io.IOException;
import java.io.PrintStream;

import javax.net.ssl.SSLHandshakeException;

final class ECDHClientKeyExchange extends HandshakeMessage {

    private byte[] encodedPoint;
    private static final int CURVE_NAMED_CURVE = 3;
    private int curveId = 0;

    ECDHClientKeyExchange(byte[] encodedPoint) {
        this.encodedPoint = encodedPoint;
    }

    @Override
    int messageType() {
        return 16;
    }

    // curve type (1) + curve id (2) + point length (1) + point
    @Override
    int messageLength() {
        // A 65-byte point gives a body of 69 bytes.
        return encodedPoint.length + 4;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        s.putInt8(CURVE_NAMED_CURVE);
        // Objects built from a point keep curveId at 0, which is the only id the parsing side
        // accepts.
        s.putInt16(curveId);
        s.putBytes8(encodedPoint);
    }

    @Override
    void print(PrintStream s) throws IOException {
        s.println("*** ECDHClientKeyExchange");

        if (debug != null && Debug.isOn("verbose")) {
            Debug.println(s, "ECDH Public value", encodedPoint);
        }
    }

    byte[] getEncodedPoint() {
        return encodedPoint;
    }

    ECDHClientKeyExchange(HandshakeInStream input) throws IOException {
        int curveType = input.getInt8();
        if (curveType == CURVE_NAMED_CURVE) {
            curveId = input.getInt16();
            if (curveId != 0) {
                throw new SSLHandshakeException("Unsupported curveId: " +
                        curveId);
            }
        } else {
            throw new SSLHandshakeException("Unsupported ECCurveType: " +
                    curveType);
        }
        encodedPoint = input.getBytes8();
    }

}
