// Stand-in for the bundled auth library's id-token parser: the token's claims segment, decoded.
package auth.session;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class TokenParser {
    private TokenParser() {
    }

    // The decoded middle segment of a header.claims.signature token, or null without one.
    public static String parse(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        return new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
    }
}
