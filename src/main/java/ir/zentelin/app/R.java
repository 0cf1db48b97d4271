package ir.zentelin.app;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f040000;
    public static int ic_launcher_round = 0x7f040003;
    public static int ic_launcher_fg = 0x7f040001;
    public static int ic_launcher_mono = 0x7f040002;
  }

  public static final class color {
    private color() {}
    public static int fg_bg = 0x7f010000;
    public static int launcher_bg = 0x7f010001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f050000;
  }

  public static final class id {
    private id() {}
    public static int call_decline = 0x7f030001;
    public static int call_answer  = 0x7f030000;
  }

  public static final class drawable {
    private drawable() {}
    public static int brand_mark = 0x7f020000;
    public static int ic_stat_zentelin = 0x7f02002d;
    public static int ic_phone = 0x7f020023, ic_call = 0x7f020006, ic_call_in = 0x7f020008,
        ic_call_out = 0x7f020009, ic_call_end = 0x7f020007, ic_clock = 0x7f02000e, ic_home = 0x7f020018;
    public static int ic_inbox = 0x7f02001b, ic_pin = 0x7f020024, ic_bell = 0x7f020003,
        ic_calendar = 0x7f020005, ic_search = 0x7f020027, ic_settings = 0x7f020028;
    public static int ic_logout = 0x7f02001e, ic_camera = 0x7f02000a, ic_camera_switch = 0x7f02000b,
        ic_user = 0x7f020031, ic_tag = 0x7f02002f, ic_mic = 0x7f020020;
    public static int ic_globe = 0x7f020017, ic_copy = 0x7f020011, ic_shield = 0x7f020029,
        ic_battery = 0x7f020002, ic_check = 0x7f02000c, ic_fingerprint = 0x7f020015, ic_swap = 0x7f02002e;
    public static int ic_video = 0x7f020032, ic_video_off = 0x7f020033, ic_mic_off = 0x7f020021,
        ic_flash = 0x7f020016, ic_image = 0x7f02001a, ic_eye_off = 0x7f020014;
    public static int ic_info = 0x7f02001c, ic_trash = 0x7f020030, ic_plus = 0x7f020025,
        ic_edit = 0x7f020012, ic_signal = 0x7f02002a;
    public static int ic_scan = 0x7f020026;
    public static int ic_sparkle = 0x7f02002b;
    public static int ic_chevron = 0x7f02000d, ic_lock = 0x7f02001d, ic_monitor = 0x7f020022,
        ic_bluetooth = 0x7f020004;
    public static int ic_back = 0x7f020001, ic_external = 0x7f020013, ic_meeting = 0x7f02001f,
        ic_id = 0x7f020019, ic_contacts = 0x7f020010, ic_speaker = 0x7f02002c, ic_close = 0x7f02000f;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f070000;
  }

  public static final class style {
    private style() {}
    public static int Theme_Zentelin = 0x7f060000;
    public static int Theme_Zentelin_Scan = 0x7f060001;
  }
}
