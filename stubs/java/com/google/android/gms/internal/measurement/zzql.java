// Stand-in for a measurement library flag accessor (obfuscated zzql); the receiver ignores its result.
package com.google.android.gms.internal.measurement;

public final class zzql {
    private zzql() {
    }

    public static void zza() {
    }
}
