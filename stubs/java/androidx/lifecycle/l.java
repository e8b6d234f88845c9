// Stand-in for the AndroidX lifecycle event (obfuscated l): the two events dispatched here.
package androidx.lifecycle;

public enum l {
    ON_PAUSE,
    ON_STOP
}
