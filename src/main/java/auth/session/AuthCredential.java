/*
 * Parcelable credential pairing a provider id and an id token with a new-user flag. The
 * three-argument constructor requires both strings to be non-empty, failing through Preconditions
 * otherwise, and passes the token to TokenParser; the one-argument form leaves both null.
 * writeToParcel stores providerId, idToken and isNewUser as fields 1, 2 and 3.
 */
package auth.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import parcelable.WritableParcel;

import parcels.ParcelWriter;

public final class AuthCredential implements WritableParcel {

    public static final Parcelable.Creator<AuthCredential> CREATOR = new ParcelableCreator(5);
    public final boolean isNewUser;
    public final String providerId;
    public final String idToken;

    public AuthCredential(String providerId, String idToken, boolean isNewUser) {
        Preconditions.checkNotEmpty(providerId);
        Preconditions.checkNotEmpty(idToken);
        this.providerId = providerId;
        this.idToken = idToken;
        TokenParser.parse(idToken);
        this.isNewUser = isNewUser;
    }

    public AuthCredential(boolean isNewUser) {
        this.isNewUser = isNewUser;
        this.idToken = null;
        this.providerId = null;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(20293, parcel);

        ParcelWriter.writeString(parcel, 1, providerId, false);
        ParcelWriter.writeString(parcel, 2, this.idToken, false);

        ParcelWriter.writeHeader(parcel, 3, 4);

        // The flag goes out as a raw int, 1 for true and 0 for false.
        parcel.writeInt(this.isNewUser ? 1 : 0);
        ParcelWriter.finishObject(start, parcel);
    }

    @Override
    public final int describeContents() {
        return 0;
    }
}
