/*
 * Parcelable pair of a feature name and a version, carrying both an older int version field and a
 * newer long one. getVersion resolves them into one effective value, and equals, hashCode and
 * toString all use that value rather than the raw fields. writeToParcel writes name, legacy
 * version and effective version as tagged fields 1 to 3, which FeatureVersionCreator reads back
 * into the three-argument constructor.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class FeatureVersion extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FeatureVersion> CREATOR = new FeatureVersionCreator();
    private final String name;
    @Deprecated
    private final int legacyVersion;
    private final long version;

    public FeatureVersion(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    public FeatureVersion(String name, long version) {
        this.name = name;
        this.version = version;
        // -1 marks the legacy field as unset when only the long version is supplied.
        this.legacyVersion = -1;
    }

    public String getName() {
        return this.name;
    }

    // Falls back to the legacy version when no version is set
    public long getVersion() {
        // Example: version -1 with legacyVersion 5 gives 5, while version 7 gives 7 whatever the
        // legacy value is.
        return this.version == -1 ? this.legacyVersion : this.version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof FeatureVersion)) {
            return false;
        }
        FeatureVersion featureVersion = (FeatureVersion) obj;
        // Names match when both are null or equal. Versions compare by effective value, so (n, 5,
        // -1) equals (n, 0, 5).
        return ((getName() != null && getName().equals(featureVersion.getName())) || (getName() == null && featureVersion.getName() == null)) && getVersion() == featureVersion.getVersion();
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(getName(), getVersion());
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("name", getName());
        helper.add("version", getVersion());
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The returned header position is needed by finishObjectHeader to patch in the object's
        // length once all fields are written.
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, getName(), false);
        SafeParcelWriter.writeInt(parcel, 2, this.legacyVersion);
        // Field 3 holds the effective version, so a round trip never carries a -1 there unless the
        // legacy value is itself -1.
        SafeParcelWriter.writeLong(parcel, 3, getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
