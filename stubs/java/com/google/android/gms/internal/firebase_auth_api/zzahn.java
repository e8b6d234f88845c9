// Stand-in for the Firebase auth library's raw response type (obfuscated zzahn); only its type is used.
package com.google.android.gms.internal.firebase_auth_api;

public class zzahn {
}
