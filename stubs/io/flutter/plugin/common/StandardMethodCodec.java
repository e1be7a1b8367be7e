// Stand-in for Flutter's embedding: method calls and reply envelopes in the standard encoding (here a
// call is the list [method, arguments]; a reply [0, result] or [1, code, message, details]).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private static final StandardMessageCodec CODEC = StandardMessageCodec.INSTANCE;

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return CODEC.encodeMessage(Arrays.asList(call.method, call.arguments));
    }

    @SuppressWarnings("unchecked")
    public MethodCall decodeMethodCall(ByteBuffer message) {
        List<Object> list = (List<Object>) CODEC.decodeMessage(message);
        return new MethodCall((String) list.get(0), list.get(1));
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return CODEC.encodeMessage(Arrays.asList(0, result));
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return CODEC.encodeMessage(Arrays.asList(1, code, message, details));
    }

    /** [0, result] or [1, code, message, details] */
    @SuppressWarnings("unchecked")
    public List<Object> decodeEnvelope(ByteBuffer envelope) {
        // Flutter's returns the result or throws FlutterException; this returns the list.
        return (List<Object>) CODEC.decodeMessage(envelope.order(ByteOrder.nativeOrder()));
    }
}
