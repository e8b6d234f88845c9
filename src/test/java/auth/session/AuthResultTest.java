/*
 * Checks how AuthResult picks its credential from a UserInfoResponse, and that AuthResult and
 * AuthCredential survive a Parcel round trip with the exact header layout. The credential comes
 * from the last user whose token is non-empty. When no user has a token, only the new-user flag is
 * carried over, and an empty provider id next to a token is rejected. The last test checks that
 * SessionStore keeps one preferences file per provider, and that the AuthHolder, AuthRepository
 * and SessionStore singletons link up.
 */
package auth.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import authmodel.AuthMetadata;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthResultTest {

    @Test
    public void lastProviderWithATokenWinsAndSurvivesAParcelRoundTrip() {
        // The phone entry has an empty token, so the last user with a token, google.com, supplies
        // providerId and idToken, while isNewUser follows the response.
        UserInfoResponse response = new UserInfoResponse(Arrays.asList(
                new UserInfo("password", "h.e30.s1"), new UserInfo("google.com", "h.e30.s2"), new UserInfo("phone", "")),
                true, new AuthMetadata());
        AuthResult result = new AuthResult(response);
        assertEquals("google.com", result.credential.providerId);
        assertEquals("h.e30.s2", result.credential.idToken);
        assertTrue(result.credential.isNewUser);
        assertSame(response.metadata, result.metadata);

        // The parcel starts with a header int and then the length of everything after those two
        // ints, hence dataSize minus 8.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(0xFFFF4F45, parcel.readInt());
        assertEquals(parcel.dataSize() - 8, parcel.readInt());
        parcel.setDataPosition(0);
        // Reading back from position 0 must rebuild the whole response, including the user with no
        // token, and use every byte.
        AuthResult back = AuthResult.CREATOR.createFromParcel(parcel);

        assertEquals("google.com", back.credential.providerId);
        assertEquals("h.e30.s2", back.credential.idToken);
        assertTrue(back.credential.isNewUser);
        assertEquals(3, back.response.users.size());
        assertEquals("phone", back.response.users.get(2).providerId);
        assertTrue(back.response.isNewUser);
        assertNotNull(back.metadata);
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void withoutATokenTheCredentialCarriesOnlyTheFlag() {
        // A null token leaves providerId null, and isNewUser stays false as in the response.
        AuthResult result = new AuthResult(new UserInfoResponse(Arrays.asList(new UserInfo("phone", null)), false, null));
        assertNull(result.credential.providerId);
        assertFalse(result.credential.isNewUser);

        // Strings 1 and 2 are left out; field 3 is a 4-byte int.
        Parcel parcel = Parcel.obtain();
        // The four ints are the header, a length of 8 (the two ints after it), a field header with
        // 4 in the high half and 3 in the low half, and 1 for true.
        new AuthCredential(true).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(0xFFFF4F45, parcel.readInt());
        assertEquals(8, parcel.readInt());
        assertEquals(0x00040003, parcel.readInt());
        assertEquals(1, parcel.readInt());
        parcel.setDataPosition(0);
        AuthCredential back = AuthCredential.CREATOR.createFromParcel(parcel);
        assertNull(back.idToken);
        assertTrue(back.isNewUser);

        // An empty provider id next to a non-empty token fails in the constructor with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new AuthResult(new UserInfoResponse(Arrays.asList(new UserInfo("", "h.e30.s")), false, null)));
    }

    @Test
    public void sessionStoreUsesOneFilePerProviderAndClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name is a fixed prefix plus the provider id, so the google.com values can be
        // read under that full name, while apple.com gets an empty file.
        SharedPreferences preferences = SessionStore.getSessionPreferences(context, "google.com");
        preferences.edit().putString("sessionId", "s").putLong("timestamp", 5L).commit();
        assertEquals("s", context.getSharedPreferences("com.google.firebase.auth.internal.browserSignInSessionStore.google.com", Context.MODE_PRIVATE).getString("sessionId", null));
        assertTrue(SessionStore.getSessionPreferences(context, "apple.com").getAll().isEmpty());

        SessionStore.clearPreferences(preferences);
        assertTrue(preferences.getAll().isEmpty());

        // AuthHolder exposes the same AuthRepository instance, and building another AuthHolder
        // leaves SessionStore.instance unchanged, so the store is created only once.
        assertSame(AuthRepository.instance, AuthHolder.instance.authRepository);
        SessionStore store = SessionStore.instance;
        assertNotNull(store);
        new AuthHolder();
        assertSame(store, SessionStore.instance);
    }
}
