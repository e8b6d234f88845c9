// Stand-in for the AndroidX fragment activity (obfuscated t_2, served only as an AAR).
package androidx.fragment.app;

import android.app.Activity;

public class t_2 extends Activity {
}
