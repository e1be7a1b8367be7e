// Stand-in for Flutter's embedding: no Dart VM runs here. The executor holds the two ends of an
// in-process messenger: the host's (getBinaryMessenger) and the Dart app's (getDartSide), which a
// test or the console uses in the Dart app's place. What one end sends on a channel reaches the
// handler the other end set on it.
package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final End host = new End();
    private final End dart = new End();

    public DartExecutor() {
        host.peer = dart;
        dart.peer = host;
    }

    public BinaryMessenger getBinaryMessenger() {
        return host;
    }

    public BinaryMessenger getDartSide() {
        return dart;
    }

    private static final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private End peer;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler;
            synchronized (peer.handlers) {
                handler = peer.handlers.get(channel);
            }
            if (handler == null) {
                if (callback != null) {
                    callback.reply(null);
                }
                return;
            }
            // The handler runs at once on the sender's thread, while Flutter delivers the message
            // later on the receiving side's thread.
            handler.onMessage(received(message), reply -> {
                if (callback != null) {
                    callback.reply(received(reply));
                }
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            synchronized (handlers) {
                if (handler == null) {
                    handlers.remove(channel);
                } else {
                    handlers.put(channel, handler);
                }
            }
        }

        // As in Flutter, a sent buffer's position is the message's length; the receiver reads from 0.
        private static ByteBuffer received(ByteBuffer sent) {
            if (sent == null) {
                return null;
            }
            ByteBuffer copy = ByteBuffer.allocateDirect(sent.position());
            copy.put(sent.duplicate().flip());
            return copy.flip();
        }
    }
}
