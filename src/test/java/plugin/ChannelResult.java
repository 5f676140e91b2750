package plugin;

import io.flutter.plugin.common.MethodChannel;

/**
 * What a channel call answered, as the Dart side would see it.
 */
public class ChannelResult implements MethodChannel.Result {

    public String answer = "(no answer)";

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
