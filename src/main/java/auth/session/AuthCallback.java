/*
 * Single-method callback delivering an authentication response together with an AuthError.
 */
package auth.session;

import authmodel.AuthError;

import com.google.android.gms.internal.firebase_auth_api.zzahn;

public interface AuthCallback {

    void onResult(zzahn response, AuthError error);
}
