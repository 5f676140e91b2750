/*
 * Holds one integer resource id, assigned once in a static initializer.
 */
package app.dialog;

public final class DialogResources {
    // Android resource id
    public static final int resId;

    static {
        resId = 2131755053;
    }
}
