/*
 * Two argument-free callbacks, one for a completed load and one for a failure.
 */
package app.listener;

public interface ResultListener {
    void onLoaded();
    void onFailed();
}
