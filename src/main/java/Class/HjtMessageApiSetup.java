/*
 * Registers a synchronous handler on the PigeonHjtApi.getMessage channel. Each Dart message
 * becomes an HjtRequest and is passed to api.getMessage, and the returned HjtReply is wrapped as
 * result, or any exception as error via PigeonHjtMessage.wrapError. Exactly one reply is sent,
 * before the handler returns.
 */
package Class;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

/** Sets up PigeonHjtApi to handle messages from Dart; a null reply reaches Dart as an empty result. */
public class HjtMessageApiSetup {
    @SuppressWarnings("unchecked")
    public static void setup(BinaryMessenger binaryMessenger, PigeonHjtMessage.PigeonHjtApi api) {
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger,
                "dev.flutter.pigeon.PigeonHjtApi.getMessage", new StandardMessageCodec());
        channel.setMessageHandler((message, reply) -> {
            Map<Object, Object> wrapped = new HashMap<>();
            try {
                // A message that is null or not a map throws inside fromMap and is reported as an
                // error like any exception from getMessage.
                PigeonHjtMessage.HjtReply output = api.getMessage(PigeonHjtMessage.HjtRequest.fromMap((Map<Object, Object>) message));
                wrapped.put("result", output == null ? null : output.toMap());
            } catch (Exception exception) {
                wrapped.put("error", PigeonHjtMessage.wrapError(exception));
            }
            // The reply is sent after the try, so both the result path and the error path answer
            // exactly once.
            reply.reply(wrapped);
        });
    }
}
