// Stand-in for the bundled auth library's shared repository singleton.
package auth.session;

public final class AuthRepository {
    public static final AuthRepository instance = new AuthRepository();

    private AuthRepository() {
    }
}
