package com.norrerel.bizimokey.auth;

public final class R {
  private R() {}

  public static final class string {
    public static int bizimokey_google_web_client_id = 2131689508;
    public static int game_services_project_id = 2131689556;

    private string() {}
  }
}
