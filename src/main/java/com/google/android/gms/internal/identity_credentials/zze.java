/*
 * Declares three API features, GET_CREDENTIAL, CREDENTIAL_REGISTRY and CLEAR_REGISTRY, each at
 * version 1, and an array holding all three in that order.
 */
package com.google.android.gms.internal.identity_credentials;

import feature.ApiFeature;

/**
 * The array at zzd refers to the three fields above, so it must stay declared after them for
 * static initialization to see non-null values.
 */
public final class zze {
    public static final ApiFeature zza = new ApiFeature("GET_CREDENTIAL", 1L);
    public static final ApiFeature zzb = new ApiFeature("CREDENTIAL_REGISTRY", 1L);
    public static final ApiFeature zzc = new ApiFeature("CLEAR_REGISTRY", 1L);
    public static final ApiFeature[] zzd = {zze.zza, zze.zzb, zze.zzc};
}
