package com.bravevex.tasker;

/**
 * معرّفات الموارد المولَّدة.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_stat = 2130968603;
  }

  public static final class color {
    private color() {}
    public static int navy = 2130837519;
  }

  public static final class raw {
    private raw() {}
    public static int tasker_rides = 2131296258;
    public static int collected_new_ride = 2131296256;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_fg = 2131230721;
  }

  public static final class style {
    private style() {}
    public static int Tasker = 2131427328;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131558400;
  }
}
