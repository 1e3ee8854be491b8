package com.norsano.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_background = 2130837506;
  }

  public static final class drawable {
    private drawable() {}

    public static int icon_foreground = 2130968576;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }
}
