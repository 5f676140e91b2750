/*
 * Adapts an index listener to a channel, passing each reported index unchanged to the wrapped
 * callback's send method.
 */
package listeners;

import channel.Channel;

public final class IndexCallbackAdapter implements IndexSource.Listener {
    public final Channel.Callback callback;

    public IndexCallbackAdapter(Channel.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onIndex(int index) {
        callback.send(index);
    }
}
