/*
 * Defines the data classes and interfaces for two Pigeon channels. HjtRequest is read from the map
 * that Dart sends, and HjtReply is written to a map with one replyMap key. PigeonHjtApi is the
 * host side that HjtMessageApiSetup calls, and PigeonHjtEventApi pushes an HjtReply to Dart.
 * wrapError builds the error map that both setup classes send back.
 */
package Class;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

/** Pigeon messages of PigeonHjtApi (Dart → host) and PigeonHjtEventApi (host → Dart). */
public class PigeonHjtMessage {

    public static class HjtRequest {
        private String methodName;
        private String contentStr;
        private List<Object> requestList;
        private Map<Object, Object> requestMap;

        public String getMethodName() { return methodName; }
        public String getContentStr() { return contentStr; }
        public List<Object> getRequestList() { return requestList; }
        public Map<Object, Object> getRequestMap() { return requestMap; }

        @SuppressWarnings("unchecked")
        static HjtRequest fromMap(Map<Object, Object> map) {
            HjtRequest fromMapResult = new HjtRequest();
            fromMapResult.methodName = (String) map.get("methodName");
            fromMapResult.contentStr = (String) map.get("contentStr");
            fromMapResult.requestList = (List<Object>) map.get("requestList");
            fromMapResult.requestMap = (Map<Object, Object>) map.get("requestMap");
            return fromMapResult;
        }
    }

    public static class HjtReply {
        private Map<Object, Object> replyMap;

        public void setReplyMap(Map<Object, Object> setterArg) { this.replyMap = setterArg; }

        Map<Object, Object> toMap() {
            Map<Object, Object> toMapResult = new HashMap<>();
            // The replyMap key is always present, even when its value is null.
            toMapResult.put("replyMap", replyMap);
            return toMapResult;
        }
    }

    public interface PigeonHjtApi {
        HjtReply getMessage(HjtRequest input);
    }

    public static class PigeonHjtEventApi {
        private final BinaryMessenger binaryMessenger;

        public PigeonHjtEventApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        public void receiveMessage(HjtReply argInput, Reply<Void> callback) {
            // A new channel object is created for each send, with the same name and codec each
            // time.
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(binaryMessenger,
                    "dev.flutter.pigeon.PigeonHjtEventApi.receiveMessage", new StandardMessageCodec());
            // The callback always gets null, whatever Dart answers.
            channel.send(argInput.toMap(), channelReply -> callback.reply(null));
        }
    }

    /**
     * For example, new IllegalStateException("x") gives code "IllegalStateException" and message
     * "java.lang.IllegalStateException: x".
     */
    static Map<Object, Object> wrapError(Throwable exception) {
        Map<Object, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }
}
