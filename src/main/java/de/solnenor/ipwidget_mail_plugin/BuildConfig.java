package de.solnenor.ipwidget_mail_plugin;

public final class BuildConfig {
  public static final String APPLICATION_ID = "de.example.ipwidget_mail_plugin";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.0";
  public static final int VERSION_CODE = 27;
  public static final boolean DEBUG = false;
}
