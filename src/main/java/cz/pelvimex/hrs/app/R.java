package cz.pelvimex.hrs.app;

public final class R {
  private R() {}

  public static final class color {
    public static int hrs_navy = 2130903044;
    public static int hrs_orange = 2130903045;
    public static int icon_bg = 2130903046;
    public static int splash_bg = 2130903049;

    private color() {}
  }

  public static final class drawable {
    public static int hrs_logo_mark = 2131034112;
    public static int hrs_wordmark = 2131034113;
    public static int ic_notification = 2131034120;
    public static int splash = 2131034134;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131361793;

    private string() {}
  }

  public static final class style {
    public static int Theme_Hrs = 2131427338;
    public static int Theme_Hrs_Starting = 2131427339;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131558400;

    private xml() {}
  }
}
