/*
 * Opens per-provider SharedPreferences in private mode, named by appending the provider id to a
 * fixed prefix, and can wipe every key in one such file. instance stays null until AuthHolder sets
 * it; store is a separate, eagerly made object.
 */
package auth.session;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {

    private static final String PREFS_NAME = "com.google.firebase.auth.internal.browserSignInSessionStore.";

    public static SessionStore instance;
    public static final SessionStore store = new SessionStore();

    public static SharedPreferences getSessionPreferences(Context context, String providerId) {
        return context.getSharedPreferences(PREFS_NAME + providerId, Context.MODE_PRIVATE);
    }

    public static void clearPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();

        for (String key : preferences.getAll().keySet()) {
            editor.remove(key);
        }

        editor.apply();
    }

}
