// Stand-in for Flutter's embedding (io.flutter), which no registry serves: the engine's side of
// the channels, with only what TrackerFlutterPlugin uses and a way to deliver a call by name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class handing calls over unencoded, unlike Flutter's BinaryMessenger interface, which sends
 * encoded byte messages.
 */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Delivers a method call on the named channel, as the engine does for a call from Dart.
     * Returns false when no handler listens on that channel.
     */
    public boolean invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, result);
        return true;
    }
}
