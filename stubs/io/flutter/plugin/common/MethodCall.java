// Stand-in for Flutter's embedding (io.flutter): a method call with its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument of that name, when the arguments are a map; null otherwise.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<String, Object>) arguments).get(key);
        }
        // Null for non-maps; Flutter's throws ClassCastException unless the arguments are null or
        // a JSONObject.
        return null;
    }
}
