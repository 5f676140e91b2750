/*
 * Immutable value holding the review flow's PendingIntent and a no-op flag. Equality is defined
 * against any ReviewInfo through its accessors, and the hash combines both fields.
 */
package app.review;

import android.app.PendingIntent;

import java.util.Objects;

final class ReviewInfoImpl extends ReviewInfo {
    private final PendingIntent pendingIntent;
    private final boolean noOp;

    ReviewInfoImpl(PendingIntent pendingIntent, boolean noOp) {
        // A null intent fails here, so every later method can dereference the field without
        // checks.
        Objects.requireNonNull(pendingIntent, "Null pendingIntent");
        this.pendingIntent = pendingIntent;
        this.noOp = noOp;
    }

    @Override
    final PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    @Override
    final boolean isNoOp() {
        return this.noOp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any ReviewInfo subtype can be equal if its accessors return an equal intent and the same
        // flag.
        if (obj instanceof ReviewInfo) {
            ReviewInfo reviewInfo = (ReviewInfo) obj;
            if (this.pendingIntent.equals(reviewInfo.getPendingIntent()) && this.noOp == reviewInfo.isNoOp()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. The intent hash
        // is XORed with 1000003, multiplied by it, then XORed with the flag hash.
        return ((this.pendingIntent.hashCode() ^ 1000003) * 1000003) ^ (this.noOp ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "ReviewInfo{pendingIntent=" + this.pendingIntent.toString() + ", isNoOp=" + this.noOp + "}";
    }
}
