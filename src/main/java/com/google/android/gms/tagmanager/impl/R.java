package com.google.android.gms.tagmanager.impl;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static final int tagmanager_preview_dialog_button = 2131820816;
    public static final int tagmanager_preview_dialog_message = 2131820817;
    public static final int tagmanager_preview_dialog_title = 2131820818;
  }
}
