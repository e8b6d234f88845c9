// Stand-in for an AndroidX activity helper (obfuscated l). The library's a(l) acts on activity
// state that the fragments never create, so this stand-in has nothing to act on.
package androidx.activity;

public class l {
    public static void a(l target) {
    }
}
