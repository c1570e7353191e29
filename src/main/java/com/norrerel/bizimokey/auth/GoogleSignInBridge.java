package com.norrerel.bizimokey.auth;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleSignInBridge {
    private GoogleSignInBridge() {}

    /**
     * A missing activity or client ID is reported through the listener, not thrown.
     */
    public static void signIn(Activity activity, String serverClientId, AuthTokenListener listener) {
        if (activity == null) {
            listener.onError("Android activity yok.");
            return;
        }
        if (serverClientId == null || serverClientId.length() == 0) {
            listener.onError("Google web client ID yok.");
            return;
        }

        // The first attempt uses the Sign in with Google option. The account-picker fallback runs
        // only if this yields no credential.
        GetSignInWithGoogleOption signInOption = new GetSignInWithGoogleOption.Builder(serverClientId)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInOption)
                .build();
        // Passing true allows exactly one retry after NoCredentialException.
        getCredential(activity, serverClientId, request, true, listener);
    }

    private static void getCredential(Activity activity,
                                      String serverClientId,
                                      GetCredentialRequest request,
                                      boolean allowAnyAccountFallback,
                                      AuthTokenListener listener) {
        CredentialManager manager = CredentialManager.create(activity);
        // Callbacks arrive on a new single-thread executor, so the listener is called off the main
        // thread. The callback shuts it down, so its thread ends once the callback returns.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        manager.getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        executor.shutdown();
                        // The try also covers listener.onSuccess, so an exception thrown by the
                        // listener is reported through onError.
                        try {
                            listener.onSuccess(readIdToken(result.getCredential()));
                        } catch (Exception e) {
                            listener.onError(messageOf(e));
                        }
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        executor.shutdown();
                        // No matching credential: retry once, offering every Google account on the device.
                        if (allowAnyAccountFallback && error instanceof NoCredentialException) {
                            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                                    .setFilterByAuthorizedAccounts(false)
                                    .setServerClientId(serverClientId)
                                    .setAutoSelectEnabled(false)
                                    .build();
                            GetCredentialRequest fallbackRequest = new GetCredentialRequest.Builder()
                                    .addCredentialOption(googleIdOption)
                                    .build();
                            // Passing false stops any further fallback, so one sign-in makes at
                            // most two requests.
                            getCredential(activity, serverClientId, fallbackRequest, false, listener);
                            return;
                        }
                        // Cancellation is reported as the fixed text "cancel", which keeps it
                        // apart from real error messages.
                        if (error instanceof GetCredentialCancellationException) {
                            listener.onError("cancel");
                            return;
                        }
                        listener.onError(messageOf(error));
                    }
                }
        );
    }

    /**
     * Only a custom credential of the Google ID token type with a non-empty token is accepted.
     * Anything else throws, and onResult turns that into onError.
     */
    private static String readIdToken(Credential credential) {
        if (!(credential instanceof CustomCredential)) {
            throw new IllegalStateException("Beklenmeyen Google kimlik türü.");
        }
        CustomCredential custom = (CustomCredential) credential;
        if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(custom.getType())) {
            throw new IllegalStateException("Google ID token alınamadı.");
        }
        String token = GoogleIdTokenCredential.createFrom(custom.getData()).getIdToken();
        if (token == null || token.length() == 0) {
            throw new IllegalStateException("Google ID token boş.");
        }
        return token;
    }

    /**
     * A null exception gives a generic text, and a null or empty message falls back to the class
     * name, so onError never gets an empty string.
     */
    private static String messageOf(Exception e) {
        if (e == null) return "Google girişi başarısız.";
        String message = e.getMessage();
        return message == null || message.length() <= 0 ? e.getClass().getSimpleName() : message;
    }
}
