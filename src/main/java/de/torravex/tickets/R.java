package de.torravex.tickets;

public final class R {
    public static final class xml { public static final int data_extraction_rules = 0x7f050000; }
    public static final class style { public static final int AppTheme = 0x7f040000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f030000; }
    public static final class drawable { public static final int ic_launcher = 0x7f020000; public static final int ic_notification = 0x7f020001; public static final int kita_logo = 0x7f020002; public static final int launcher_logo = 0x7f020003; public static final int smaragd_velvet = 0x7f020004; }
    public static final class color { public static final int launcher_background = 0x7f010000; }
}
