/*
 * Builds a parcelable sign-in result from a UserInfoResponse: it keeps the response and its
 * metadata and derives one AuthCredential from the response's user entries. writeToParcel writes
 * response, credential and metadata as fields 1 to 3; the no-argument constructor leaves all three
 * null.
 */
package auth.session;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import authmodel.AuthMetadata;

import com.google.android.gms.common.internal.Preconditions;

import java.util.List;

import parcelable.WritableParcel;

import parcels.ParcelWriter;

public final class AuthResult implements WritableParcel {

    public static final Parcelable.Creator<AuthResult> CREATOR = new ParcelableCreator(6);
    public UserInfoResponse response;
    public AuthCredential credential;
    public AuthMetadata metadata;

    public AuthResult(UserInfoResponse response) {
        Preconditions.checkNotNull(response);
        this.response = response;

        List<UserInfo> providerData = response.users;
        this.credential = null;

        // The loop has no break, so the last entry with a non-empty idToken wins: with tokens on
        // entries 0 and 2, entry 2's provider is used. Such an entry with an empty providerId
        // makes AuthCredential throw.
        for (int i = 0; i < providerData.size(); i++) {
            if (!TextUtils.isEmpty(providerData.get(i).idToken)) {
                this.credential = new AuthCredential(
                        providerData.get(i).providerId,
                        providerData.get(i).idToken,
                        response.isNewUser
                );
            }
        }

        if (this.credential == null) {
            this.credential = new AuthCredential(response.isNewUser);
        }

        this.metadata = response.metadata;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = ParcelWriter.beginObject(20293, out);
        ParcelWriter.writeParcelable(out, 1, response, flags, false);
        ParcelWriter.writeParcelable(out, 2, credential, flags, false);
        ParcelWriter.writeParcelable(out, 3, metadata, flags, false);
        ParcelWriter.finishObject(start, out);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public AuthResult() {}

}
