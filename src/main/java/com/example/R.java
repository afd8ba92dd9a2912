package com.example;

/**
 * Resource identifiers of the application.
 */
public final class R {
  private R() { }

  /**
   * Color resource identifiers.
   */
  public static final class color {
    private color() { }
    public static int black=0x7f060002;
    public static int purple_200=0x7f06001b;
    public static int purple_500=0x7f06001c;
    public static int purple_700=0x7f06001d;
    public static int teal_200=0x7f06001f;
    public static int teal_700=0x7f060020;
    public static int white=0x7f060023;
  }

  /**
   * Drawable resource identifiers.
   */
  public static final class drawable {
    private drawable() { }
    public static int ic_launcher_background=0x7f080070;
    public static int ic_launcher_foreground=0x7f080071;
    public static int ic_logo=0x7f080072;
    public static int transparent=0x7f080081;
    public static int tv_banner=0x7f080082;
  }

  /**
   * Mipmap resource identifiers.
   */
  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_round=0x7f0d0001;
  }

  /**
   * String resource identifiers.
   */
  public static final class string {
    private string() { }
    public static int app_name=0x7f100002;
  }

  /**
   * Style resource identifiers.
   */
  public static final class style {
    private style() { }
    public static int Theme_App_Starting=0x7f110036;
    public static int Theme_MyApplication=0x7f110037;
  }

  /**
   * XML resource identifiers.
   */
  public static final class xml {
    private xml() { }
    public static int backup_rules=0x7f130000;
    public static int data_extraction_rules=0x7f130001;
  }
}
