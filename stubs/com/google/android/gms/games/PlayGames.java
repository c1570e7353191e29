package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Play Games sign-in service. The player is signed in when AccountManager lists a
 * Google account (type com.google); the first one is the player's. A server auth code is computed
 * from that account and the server client ID.
 */
public final class PlayGames {
    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> signIn() {
                return new Task<>(new AuthenticationResult(account(activity) != null), null);
            }

            @Override
            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                Account account = account(activity);
                if (account == null) {
                    return new Task<>(null, new IllegalStateException("Player is not signed in."));
                }
                String code = Base64.encodeToString(
                        (account.name + "|" + serverClientId).getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                return new Task<>(code, null);
            }
        };
    }

    private static Account account(Activity activity) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        return accounts.length == 0 ? null : accounts[0];
    }
}
