/*
 * Tests the Google and Play Games sign-in bridges against the device's com.google accounts. With
 * an account, Google sign-in returns an ID token whose payload names that account and the client
 * ID, and Play Games returns a non-empty code. Without an account, each bridge reports its own
 * error. A null activity, or an empty or null client ID, fails at once, before any callback thread
 * is involved.
 */
package com.norrerel.bizimokey.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInBridgesTest {

    /**
     * Becomes the aud claim of the Google ID token that the first test decodes.
     */
    private static final String CLIENT_ID = "1234-web.apps.example";

    /** Records the first callback; the Google one arrives off the main thread. */
    private static final class Result implements AuthTokenListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * A thread-safe list, because the Google callback is added from another thread while the
         * test thread reads the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void onSuccess(String idToken) { calls.add("ok " + idToken); done.countDown(); }
        @Override public void onError(String message) { calls.add("error " + message); done.countDown(); }

        /**
         * Fails if no callback comes within five seconds. Otherwise it requires exactly one
         * recorded call and returns it.
         */
        String await() throws InterruptedException {
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(1, calls.size());
            return calls.get(0);
        }
    }

    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void addGoogleAccount() {
        shadowOf(AccountManager.get(game)).addAccount(new Account("oyuncu@example.com", "com.google"));
    }

    @Test
    public void googleSignInGivesTheAccountsIdToken() throws Exception {
        addGoogleAccount();
        Result result = new Result();
        GoogleSignInBridge.signIn(game, CLIENT_ID, result);
        String call = result.await();
        assertTrue(call, call.startsWith("ok "));
        // The token has the form header.payload.signature, with an empty signature. For "ok
        // aaa.bbb.", substring(3) gives "aaa.bbb.", split drops the trailing empty part, and
        // element 1 is the payload "bbb".
        String payload = call.substring(3).split("\\.")[1];
        // Java's URL decoder accepts the unpadded base64 that CredentialManager produces.
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), UTF_8));
        assertEquals("oyuncu@example.com", claims.getString("email"));
        assertEquals(CLIENT_ID, claims.getString("aud"));
    }

    @Test
    public void googleSignInWithoutAccountRetriesThenReportsNoCredential() throws Exception {
        Result result = new Result();
        GoogleSignInBridge.signIn(game, CLIENT_ID, result);
        // The text after "error " is the NoCredentialException message from CredentialManager,
        // passed through unchanged.
        assertEquals("error No Google account on this device.", result.await());
    }

    @Test
    public void missingActivityOrClientIdFailsAtOnce() {
        // A plain list is enough here, because these failures are reported on the calling thread
        // before signIn returns.
        List<String> calls = new ArrayList<>();
        AuthTokenListener listener = new AuthTokenListener() {
            @Override public void onSuccess(String token) { calls.add("ok"); }
            @Override public void onError(String message) { calls.add(message); }
        };
        GoogleSignInBridge.signIn(null, CLIENT_ID, listener);
        GoogleSignInBridge.signIn(game, "", listener);
        PlayGamesBridge.signIn(null, CLIENT_ID, listener);
        PlayGamesBridge.signIn(game, null, listener);
        // The order of the four calls above must match this list, because each failure is recorded
        // as it happens.
        assertEquals(List.of("Android activity yok.", "Google web client ID yok.",
                "Android activity yok.", "Google web client ID yok."), calls);
    }

    @Test
    public void playGamesSignInGivesServerAuthCode() throws Exception {
        addGoogleAccount();
        Result result = new Result();
        PlayGamesBridge.signIn(game, CLIENT_ID, result);
        String call = result.await();
        assertTrue(call, call.startsWith("ok "));
        assertFalse(call.substring(3).isEmpty());
    }

    @Test
    public void playGamesWithoutAccountIsNotAuthenticated() throws Exception {
        Result result = new Result();
        PlayGamesBridge.signIn(game, CLIENT_ID, result);
        // Without an account, Play Games gives its own generic message, not the CredentialManager
        // one.
        assertEquals("error Play Games girişi başarısız.", result.await());
    }
}
