package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Credential Manager sign-in service, with Google's credential provider behind it.
 * The device's Google accounts are those that AccountManager lists for type com.google. The first
 * of them answers with a Google ID token made for the option's server client ID: an unsigned
 * JWT whose payload names the account (email) and the client ID (aud).
 */
public final class CredentialManager {
    private CredentialManager() {}

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context,
                                   GetCredentialRequest request,
                                   CancellationSignal cancellationSignal,
                                   Executor executor,
                                   CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            executor.execute(() -> callback.onError(
                    new NoCredentialException("No Google account on this device.")));
            return;
        }
        String serverClientId = request.credentialOptions.get(0).requestData
                .getString(GoogleIdTokenCredential.BUNDLE_KEY_SERVER_CLIENT_ID);
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken(accounts[0].name, serverClientId));
        Credential credential =
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    private static String idToken(String email, String serverClientId) {
        try {
            JSONObject payload = new JSONObject()
                    .put("aud", serverClientId)
                    .put("email", email)
                    .put("iat", System.currentTimeMillis() / 1000);
            return base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
