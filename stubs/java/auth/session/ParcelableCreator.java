// Stand-in for the bundled auth library's generated parcel creators: kind 5 reads an
// AuthCredential, kind 6 an AuthResult, from the layout ParcelWriter writes.
package auth.session;

import android.os.Parcel;
import android.os.Parcelable;

import authmodel.AuthMetadata;

final class ParcelableCreator implements Parcelable.Creator {
    private final int kind;

    ParcelableCreator(int kind) {
        this.kind = kind;
    }

    private static int readSize(Parcel in, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? in.readInt() : header >>> 16;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        int header = in.readInt();
        int size = readSize(in, header);
        if ((header & 0xFFFF) != 20293) {
            throw new IllegalArgumentException("Expected object header, got " + Integer.toHexString(header));
        }
        int end = in.dataPosition() + size;
        String providerId = null;
        String idToken = null;
        boolean isNewUser = false;
        AuthResult result = new AuthResult();
        while (in.dataPosition() < end) {
            int fieldHeader = in.readInt();
            int fieldEnd = readSize(in, fieldHeader);
            fieldEnd += in.dataPosition();
            int id = fieldHeader & 0xFFFF;
            if (kind == 5) {
                if (id == 1) {
                    providerId = in.readString();
                } else if (id == 2) {
                    idToken = in.readString();
                } else if (id == 3) {
                    isNewUser = in.readInt() != 0;
                }
            } else if (id == 1) {
                result.response = UserInfoResponse.CREATOR.createFromParcel(in);
            } else if (id == 2) {
                result.credential = AuthCredential.CREATOR.createFromParcel(in);
            } else if (id == 3) {
                result.metadata = AuthMetadata.CREATOR.createFromParcel(in);
            }
            in.setDataPosition(fieldEnd);
        }
        in.setDataPosition(end);
        if (kind != 5) {
            return result;
        }
        return providerId == null && idToken == null ? new AuthCredential(isNewUser) : new AuthCredential(providerId, idToken, isNewUser);
    }

    @Override
    public Object[] newArray(int size) {
        return kind == 5 ? new AuthCredential[size] : new AuthResult[size];
    }
}
