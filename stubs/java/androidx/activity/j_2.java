// Stand-in for an AndroidX activity holder of a pending runnable (obfuscated j_2).
package androidx.activity;

public class j_2 {
    public Runnable b;
}
