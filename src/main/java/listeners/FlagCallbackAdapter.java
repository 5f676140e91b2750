/*
 * Adapts a flag listener to a channel, passing each reported boolean unchanged to the wrapped
 * callback's send method.
 */
package listeners;

import channel.Channel;

public final class FlagCallbackAdapter implements FlagSource.Listener {
    public final Channel.Callback callback;

    public FlagCallbackAdapter(Channel.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onValue(boolean value) {
        callback.send(value);
    }
}
