package com.belvirel.hood;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 2131099692;
    public static int colorPrimary = 2131099693;
    public static int colorPrimaryDark = 2131099694;
    public static int ic_launcher_background = 2131099716;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230839;
    public static int ic_launcher_foreground = 2131230840;
    public static int ic_notification = 2131230841;
    public static int splash = 2131230856;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int custom_url_scheme = 2131689527;
    public static int gcm_defaultSenderId = 2131689537;
    public static int google_api_key = 2131689541;
    public static int google_app_id = 2131689542;
    public static int google_crash_reporting_api_key = 2131689543;
    public static int google_storage_bucket = 2131689544;
    public static int package_name = 2131689546;
    public static int project_id = 2131689547;
    public static int title_activity_main = 2131689550;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755013;
    public static int AppTheme_NoActionBar = 2131755014;
    public static int AppTheme_NoActionBarLaunch = 2131755015;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131886080;
    public static int file_paths = 2131886081;

    private xml() {}
  }
}
