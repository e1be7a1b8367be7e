/*
 * Registers one handler on the PigeonAsyncApi.getMessageAsync channel, which turns each Dart
 * message into an asyncRequest and hands it to the api with a callback. The reply is not sent when
 * the handler returns. It goes out when the api calls success or error on that callback, which may
 * be later. Either way Dart receives a map holding a result key or an error key. Error maps are
 * built by PigeonHjtMessage.wrapError.
 */
package Class;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

/** Sets up PigeonAsyncApi to handle messages from Dart; the reply is sent when the api completes its Result. */
public class AsyncMessageApiSetup {
    @SuppressWarnings("unchecked")
    public static void setup(BinaryMessenger binaryMessenger, PigeonHjtMessageAsync.PigeonAsyncApi api) {
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger,
                "dev.flutter.pigeon.PigeonAsyncApi.getMessageAsync", new StandardMessageCodec());
        channel.setMessageHandler((message, reply) -> {
            // A new map is made for each message, so replies to requests that overlap never share
            // state.
            Map<Object, Object> wrapped = new HashMap<>();
            try {
                // If the message is null or not a map, fromMap throws, and the catch below turns
                // that into an error reply.
                api.getMessageAsync(PigeonHjtMessageAsync.asyncRequest.fromMap((Map<Object, Object>) message),
                        new PigeonHjtMessageAsync.Result<PigeonHjtMessageAsync.asyncReply>() {
                            @Override
                            public void success(PigeonHjtMessageAsync.asyncReply result) {
                                wrapped.put("result", result.toMap());
                                reply.reply(wrapped);
                            }

                            @Override
                            public void error(Throwable error) {
                                wrapped.put("error", PigeonHjtMessage.wrapError(error));
                                reply.reply(wrapped);
                            }
                        });
            } catch (Exception exception) {
                // This covers only exceptions thrown while getMessageAsync is running. Failures
                // reported later must come through the callback's error method.
                wrapped.put("error", PigeonHjtMessage.wrapError(exception));
                reply.reply(wrapped);
            }
        });
    }
}
