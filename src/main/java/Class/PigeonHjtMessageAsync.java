/*
 * Defines the data classes and callback interface for the asynchronous PigeonAsyncApi channel.
 * AsyncMessageApiSetup reads an asyncRequest from each Dart message and passes it to
 * getMessageAsync together with a Result. The implementation answers later by calling success with
 * an asyncReply, which is sent as its map, or error with a Throwable.
 */
package Class;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/** Pigeon messages of PigeonAsyncApi (Dart → host, answered later through Result). */
public class PigeonHjtMessageAsync {

    /**
     * Same fields as HjtRequest, plus headerMap.
     */
    public static class asyncRequest {
        private String methodName;
        private String contentStr;
        private List<Object> requestList;
        private Map<Object, Object> headerMap;
        private Map<Object, Object> requestMap;

        public String getMethodName() { return methodName; }
        public String getContentStr() { return contentStr; }
        public List<Object> getRequestList() { return requestList; }
        public Map<Object, Object> getHeaderMap() { return headerMap; }
        public Map<Object, Object> getRequestMap() { return requestMap; }

        @SuppressWarnings("unchecked")
        static asyncRequest fromMap(Map<Object, Object> map) {
            asyncRequest fromMapResult = new asyncRequest();
            fromMapResult.methodName = (String) map.get("methodName");
            fromMapResult.contentStr = (String) map.get("contentStr");
            fromMapResult.requestList = (List<Object>) map.get("requestList");
            fromMapResult.headerMap = (Map<Object, Object>) map.get("headerMap");
            fromMapResult.requestMap = (Map<Object, Object>) map.get("requestMap");
            return fromMapResult;
        }
    }

    public static class asyncReply {
        private String result;
        private Map<Object, Object> replyMap;

        public void setResult(String setterArg) { this.result = setterArg; }
        public void setReplyMap(Map<Object, Object> setterArg) { this.replyMap = setterArg; }

        /**
         * Both keys are always written, so Dart sees result and replyMap even when they are null.
         */
        Map<Object, Object> toMap() {
            Map<Object, Object> toMapResult = new HashMap<>();
            toMapResult.put("result", result);
            toMapResult.put("replyMap", replyMap);
            return toMapResult;
        }
    }

    /**
     * Call exactly one of these once per request, because each call sends a reply to Dart.
     */
    public interface Result<T> {
        void success(T result);

        void error(Throwable error);
    }

    public interface PigeonAsyncApi {
        /**
         * May return before answering, as long as result is completed afterwards.
         */
        void getMessageAsync(asyncRequest arg, Result<asyncReply> result);
    }

    public static class PigeonHjtEventApi {
        private final BinaryMessenger binaryMessenger;

        public PigeonHjtEventApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }
    }
}
