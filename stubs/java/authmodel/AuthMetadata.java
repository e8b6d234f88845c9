// Stand-in for the bundled auth library's account metadata; it carries no field the fragments read.
package authmodel;

import android.os.Parcel;
import android.os.Parcelable;

public final class AuthMetadata implements Parcelable {
    public static final Parcelable.Creator<AuthMetadata> CREATOR = new Parcelable.Creator<AuthMetadata>() {
        @Override
        public AuthMetadata createFromParcel(Parcel in) {
            return new AuthMetadata();
        }

        @Override
        public AuthMetadata[] newArray(int size) {
            return new AuthMetadata[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
