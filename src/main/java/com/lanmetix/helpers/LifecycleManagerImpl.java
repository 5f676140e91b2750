/*
 * Keeps one shared list of lifecycle listeners and relays process-wide start and stop events to
 * them as foreground and background calls. Registering and unregistering are posted to the main
 * thread, so the list is changed on that thread. The instance attaches itself to the process
 * lifecycle when the first listener arrives and detaches when the last one leaves.
 */
package com.lanmetix.helpers;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.ArrayList;
import java.util.List;

class LifecycleManagerImpl implements LifecycleManager, LifecycleObserver {
    private static LifecycleManagerImpl instance;
    private List<LifecycleListener> listeners;

    private LifecycleManagerImpl() {
        listeners = new ArrayList<>();
    }

    /**
     * Get the shared instance of the lifecycle manager.
     *
     * @return static instance of LifecycleManagerImpl
     */
    public static LifecycleManager getInstance() {
        if (instance == null) {
            instance = new LifecycleManagerImpl();
        }
        return instance;
    }

    private void addListener(final LifecycleListener listener) {
        // Duplicates are ignored, so each listener is called at most once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // A size of 1 means this is the first listener, which is when observing starts; the
            // lifecycle may then deliver the current state, such as ON_START if the app is already
            // visible.
            if (listeners.size() == 1) {
                ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            }
        }
    }

    private void removeListener(final LifecycleListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            // Observing stops once no listener is left and resumes on the next addListener.
            if (listeners.isEmpty()) {
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        for (LifecycleListener listener : listeners) {
            listener.onBackground();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        for (LifecycleListener listener : listeners) {
            listener.onForeground();
        }
    }

    @Override
    public void register(LifecycleListener listener) {
        // all interaction with listener collection should be in the main thread
        new Handler(Looper.getMainLooper()).post(() -> addListener(listener));
    }

    @Override
    public void unregister(LifecycleListener listener) {
        // the listener collection is only touched on the main thread
        new Handler(Looper.getMainLooper()).post(() -> removeListener(listener));
    }
}
