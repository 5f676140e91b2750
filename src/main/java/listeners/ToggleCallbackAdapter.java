/*
 * Adapts a toggle listener to a channel, passing each reported toggle state unchanged to the
 * wrapped callback's send method.
 */
package listeners;

import channel.Channel;

public final class ToggleCallbackAdapter implements StateSource.ToggleListener {
    public final Channel.Callback callback;

    public ToggleCallbackAdapter(Channel.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onToggle(boolean toggle) {
        callback.send(toggle);
    }
}
