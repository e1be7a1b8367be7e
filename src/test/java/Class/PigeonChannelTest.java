/*
 * Checks message encoding and reply shapes on the Pigeon channels between a Flutter engine's host
 * and Dart sides. A FlutterActivity built by Robolectric supplies the engine; the host messenger
 * gets handlers through HjtMessageApiSetup or AsyncMessageApiSetup, and the test sends
 * StandardMessageCodec maps from the Dart-side messenger and reads what comes back. Sync results
 * arrive wrapped in a result entry, thrown exceptions as an error entry with the class name as
 * code, and async results only once their Result is completed.
 */
package Class;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

/** Plays the Dart side of the Pigeon channels against the host's setup classes. */
@RunWith(RobolectricTestRunner.class)
public class PigeonChannelTest {
    /**
     * Messenger the host registers its handlers on.
     */
    private BinaryMessenger host;
    /**
     * Dart-side messenger: sending here calls host handlers, and handlers set here receive host
     * calls.
     */
    private BinaryMessenger dart;

    @Before
    public void startEngine() {
        FlutterActivity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        DartExecutor executor = activity.getFlutterEngine().getDartExecutor();
        host = executor.getBinaryMessenger();
        dart = executor.getDartSide();
    }

    private Object[] callFromDart(String channel, Object message) {
        // Holds the sentinel "no reply" until a reply arrives; the array is returned so a later
        // async reply still lands in it.
        Object[] reply = {"no reply"};
        new BasicMessageChannel<>(dart, channel, StandardMessageCodec.INSTANCE).send(message, r -> reply[0] = r);
        return reply;
    }

    /**
     * Pairs the arguments as key, value, key, value.
     */
    private static Map<Object, Object> map(Object... keysAndValues) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void hostApiGetsTheDecodedRequestAndANullReplyReachesDartAsAnEmptyResult() {
        PigeonHjtMessage.HjtRequest[] seen = new PigeonHjtMessage.HjtRequest[1];
        HjtMessageApiSetup.setup(host, input -> {
            seen[0] = input;
            return null;
        });
        // 300 copies of one multi-byte character, so a long non-ASCII string must survive the
        // codec.
        String longText = String.join("", Collections.nCopies(300, "密"));
        Map<Object, Object> reply = (Map<Object, Object>) callFromDart("dev.flutter.pigeon.PigeonHjtApi.getMessage",
                map("methodName", "goPBKDF2Password", "contentStr", longText,
                        "requestList", Arrays.asList("a", 7, 1L << 40, 2.5, true, null, new byte[]{1, 2}),
                        "requestMap", map("uid", 12, "password", "pw")))[0];

        // A null return still produces a reply: a map whose result is null.
        assertEquals(map("result", null), reply);
        assertEquals("goPBKDF2Password", seen[0].getMethodName());
        assertEquals(longText, seen[0].getContentStr());
        List<Object> list = seen[0].getRequestList();
        // 7 stays an Integer and 1L << 40 a Long, and the double, boolean and null keep their
        // places.
        assertEquals(Arrays.asList("a", 7, 1L << 40, 2.5, true, null), list.subList(0, 6));
        // Lists compare byte arrays by identity, so the last element is checked by content on its
        // own.
        assertArrayEquals(new byte[]{1, 2}, (byte[]) list.get(6));
        assertEquals(12, seen[0].getRequestMap().get("uid"));
    }

    @Test
    public void anExceptionInTheHostApiReachesDartAsAPigeonError() {
        HjtMessageApiSetup.setup(host, input -> {
            throw new IllegalStateException("boom");
        });
        Map<Object, Object> reply = (Map<Object, Object>) callFromDart("dev.flutter.pigeon.PigeonHjtApi.getMessage",
                map("methodName", "x"))[0];
        Map<Object, Object> error = (Map<Object, Object>) reply.get("error");
        // code is the exception's simple class name and message contains its text.
        assertEquals("IllegalStateException", error.get("code"));
        assertTrue(((String) error.get("message")).contains("boom"));
    }

    @Test
    public void receiveMessageDeliversTheReplyMapToDart() {
        Object[] received = new Object[1];
        // Dart-side handler for host events: records the message and acknowledges with null.
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.PigeonHjtEventApi.receiveMessage", StandardMessageCodec.INSTANCE)
                .setMessageHandler((message, reply) -> {
                    received[0] = message;
                    reply.reply(null);
                });
        PigeonHjtMessage.HjtReply event = new PigeonHjtMessage.HjtReply();
        event.setReplyMap(map("methodname", "biometricsSuccess", "type", "success"));
        boolean[] acknowledged = new boolean[1];
        // The replyMap arrives under the key replyMap, and the callback runs once the Dart side
        // replies.
        new PigeonHjtMessage.PigeonHjtEventApi(host).receiveMessage(event, v -> acknowledged[0] = true);

        assertEquals(map("replyMap", map("methodname", "biometricsSuccess", "type", "success")), received[0]);
        assertTrue(acknowledged[0]);
    }

    @Test
    public void asyncApiAnswersDartOnlyWhenItsResultCompletes() {
        Map<String, PigeonHjtMessageAsync.Result<PigeonHjtMessageAsync.asyncReply>> pending = new HashMap<>();
        PigeonHjtMessageAsync.asyncRequest[] seen = new PigeonHjtMessageAsync.asyncRequest[1];
        // Keeps each Result keyed by contentStr without completing it, so the Dart side's reply
        // waits.
        AsyncMessageApiSetup.setup(host, (arg, result) -> {
            seen[0] = arg;
            pending.put(arg.getContentStr(), result);
        });
        String channel = "dev.flutter.pigeon.PigeonAsyncApi.getMessageAsync";
        Object[] ok = callFromDart(channel, map("methodName", "IMMHttpRequest", "contentStr", "ok",
                "requestList", Arrays.asList("post", "M0001"), "headerMap", map("X-requestid", "1"), "requestMap", map("k", "v")));
        // Still the sentinel, since the Result is pending.
        assertEquals("no reply", ok[0]);
        assertEquals(map("X-requestid", "1"), seen[0].getHeaderMap());
        assertEquals(map("k", "v"), seen[0].getRequestMap());
        assertEquals("post", seen[0].getRequestList().get(0));

        PigeonHjtMessageAsync.asyncReply answer = new PigeonHjtMessageAsync.asyncReply();
        answer.setResult("00000");
        answer.setReplyMap(map("data", "{}"));
        pending.get("ok").success(answer);
        // Completing with success wraps the asyncReply's fields in a result entry.
        assertEquals(map("result", map("result", "00000", "replyMap", map("data", "{}"))), ok[0]);

        Object[] failed = callFromDart(channel, map("methodName", "IMMHttpRequest", "contentStr", "failed"));
        // Completing with an exception gives an error entry whose code is its simple class name.
        pending.get("failed").error(new IOException("offline"));
        assertEquals("IOException", ((Map<Object, Object>) ((Map<Object, Object>) failed[0]).get("error")).get("code"));
    }
}
