// Stand-in for the bundled auth library's provider entry of an account lookup response.
package auth.session;

public final class UserInfo {
    public final String providerId;
    public final String idToken;

    public UserInfo(String providerId, String idToken) {
        this.providerId = providerId;
        this.idToken = idToken;
    }
}
