package kr.meltetia.app;

public final class R {
  private R() {}

  public static final class color {
    public static int icon_background = 2130837508;

    private color() {}
  }

  public static final class drawable {
    public static int ic_conversation_pair = 2130968582;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131296257;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131361792;

    public static int BaseAppTheme = 2131361793;

    private style() {}
  }

  public static final class xml {
    public static int beta_update_paths = 2131492864;

    public static int data_extraction_rules = 2131492865;

    private xml() {}
  }
}
