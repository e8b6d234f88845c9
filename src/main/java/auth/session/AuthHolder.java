/*
 * Eagerly built singleton that holds the shared AuthRepository and, on construction, creates
 * SessionStore.instance if none has been set yet.
 */
package auth.session;

public final class AuthHolder {

    public static final AuthHolder instance = new AuthHolder();
    public final AuthRepository authRepository;

    public AuthHolder() {
        this.authRepository = AuthRepository.instance;

        ensureSessionStore();

    }

    private void ensureSessionStore() {
        if (SessionStore.instance != null) {
            return;
        }

        SessionStore.instance = new SessionStore();
    }

}
