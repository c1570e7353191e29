package com.norrerel.bizimokey.auth;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;

public final class PlayGamesBridge {
    private PlayGamesBridge() {}

    /**
     * On success the listener receives a one-time server auth code, not an ID token.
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

        GamesSignInClient client = PlayGames.getGamesSignInClient(activity);
        client.signIn()
                .addOnCompleteListener(signInTask -> {
                    // A task can succeed yet report not authenticated; both cases count as
                    // failure.
                    if (!isAuthenticated(signInTask)) {
                        listener.onError(signInError(signInTask));
                        return;
                    }
                    // Passing false means no new refresh token is forced for the server.
                    client.requestServerSideAccess(serverClientId, false)
                            .addOnSuccessListener(authCode -> {
                                // An empty code is treated as failure, so onSuccess never gets an
                                // empty string.
                                if (authCode == null || authCode.length() == 0) {
                                    listener.onError("Play Games auth code boş.");
                                    return;
                                }
                                listener.onSuccess(authCode);
                            })
                            .addOnFailureListener(e -> listener.onError(messageOf(e)));
                });
    }

    private static boolean isAuthenticated(Task<AuthenticationResult> task) {
        // isSuccessful is checked first because getResult throws on a failed task.
        return task.isSuccessful()
                && task.getResult() != null
                && task.getResult().isAuthenticated();
    }

    private static String signInError(Task<AuthenticationResult> task) {
        Exception e = task.getException();
        // A generic message is used when there is no exception, such as a successful but
        // unauthenticated sign-in.
        return e != null ? messageOf(e) : "Play Games girişi başarısız.";
    }

    private static String messageOf(Exception e) {
        if (e == null) return "Play Games girişi başarısız.";
        String message = e.getMessage();
        return message == null || message.length() <= 0 ? e.getClass().getSimpleName() : message;
    }
}
