package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

/** Stand-in for the Play Games sign-in service: signs the player in and asks for server access. */
public interface GamesSignInClient {
    Task<AuthenticationResult> signIn();

    Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken);
}
