/*
 * Turns a MethodChannel result into one string, so a test can check a channel call's answer with a
 * single assertEquals; call routes a method through the messenger the way the Flutter engine does.
 */
package plugin;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * What a channel call answered, as the Dart side would see it.
 */
public class ChannelResult implements MethodChannel.Result {

    /**
     * Stays at this text if no callback runs.
     */
    public String answer = "(no answer)";

    /** A map of the given keys and values, as the engine hands arguments over. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads pairs two at a time, so keys must be Strings in even positions; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Calls the method on the plug-in's channel, as the engine does for a call from Dart. */
    public static ChannelResult call(BinaryMessenger messenger, String method, Object... keysAndValues) {
        ChannelResult result = new ChannelResult();
        // A false return means that no handler took the call, as after the plug-in detaches.
        if (!messenger.invokeMethod("etracker_sdk_flutter", new MethodCall(method, map(keysAndValues)), result)) {
            result.answer = "(no handler)";
        }
        return result;
    }

    @Override
    public void success(Object result) {
        answer = "success: " + result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer = "error: " + errorCode + " " + errorMessage;
    }

    @Override
    public void notImplemented() {
        answer = "notImplemented";
    }
}
