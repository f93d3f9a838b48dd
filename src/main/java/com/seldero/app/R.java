package com.seldero.app;

public final class R {
  private R() {}
  public static final class color {
      private color() {}
      public static int icon_background = 2130837508;
      public static int icon_background_blue = 2130837509;
      public static int icon_background_dark = 2130837510;
      public static int icon_background_light = 2130837511;
  }
  public static final class drawable {
      private drawable() {}
      public static int ic_barge = 2130968576;
      public static int ic_barge_blue = 2130968577;
      public static int ic_barge_dark = 2130968578;
      public static int ic_barge_foreground = 2130968579;
      public static int ic_barge_light = 2130968580;
      public static int ic_barge_monochrome = 2130968581;
  }
  public static final class mipmap {
      private mipmap() {}
      public static int ic_launcher = 2131230720;
      public static int ic_launcher_blue = 2131230721;
      public static int ic_launcher_dark = 2131230722;
      public static int ic_launcher_light = 2131230723;
  }
  public static final class style {
      private style() {}
      public static int AppTheme = 2131361792;
  }
  public static final class xml {
      private xml() {}
      public static int network_security_config = 2131492864;
      public static int share_paths = 2131492865;
  }
}
