// Stand-in for the bundled auth library's account lookup response: provider entries, new-user flag and metadata.
package auth.session;

import android.os.Parcel;
import android.os.Parcelable;

import authmodel.AuthMetadata;

import java.util.ArrayList;
import java.util.List;

public final class UserInfoResponse implements Parcelable {
    public static final Parcelable.Creator<UserInfoResponse> CREATOR = new Parcelable.Creator<UserInfoResponse>() {
        @Override
        public UserInfoResponse createFromParcel(Parcel in) {
            boolean isNewUser = in.readInt() != 0;
            int count = in.readInt();
            List<UserInfo> users = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                users.add(new UserInfo(in.readString(), in.readString()));
            }
            AuthMetadata metadata = in.readInt() == 0 ? null : AuthMetadata.CREATOR.createFromParcel(in);
            return new UserInfoResponse(users, isNewUser, metadata);
        }

        @Override
        public UserInfoResponse[] newArray(int size) {
            return new UserInfoResponse[size];
        }
    };

    public final List<UserInfo> users;
    public final boolean isNewUser;
    public final AuthMetadata metadata;

    public UserInfoResponse(List<UserInfo> users, boolean isNewUser, AuthMetadata metadata) {
        this.users = users;
        this.isNewUser = isNewUser;
        this.metadata = metadata;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(isNewUser ? 1 : 0);
        out.writeInt(users.size());
        for (UserInfo user : users) {
            out.writeString(user.providerId);
            out.writeString(user.idToken);
        }
        out.writeInt(metadata == null ? 0 : 1);
        if (metadata != null) {
            metadata.writeToParcel(out, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
