package com.example.nejat;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f090003;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class style {
    private style() {}
    public static int Theme_Nejat = 0x7f0a0009;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f04001c;
    public static int ic_launcher_foreground = 0x7f04001d;
    public static int nejat_helmet_badge = 0x7f04001e;
    public static int nejat_helmet_logo = 0x7f04001f;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
    public static int device_admin_policies = 0x7f0c0002;
    public static int file_paths = 0x7f0c0003;
  }
}
