/*
 * Adapts a count listener to a channel by passing each reported count unchanged to the wrapped
 * callback's send method.
 */
package listeners;

import channel.Channel;

public final class CountCallbackAdapter implements StateSource.CountListener {
    public final Channel.Callback callback;

    public CountCallbackAdapter(Channel.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onCount(int count) {
        callback.send(count);
    }
}
