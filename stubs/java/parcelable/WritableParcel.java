// Stand-in for the Play services safe-parcelable base type of the bundled auth library.
package parcelable;

import android.os.Parcelable;

public interface WritableParcel extends Parcelable {
}
