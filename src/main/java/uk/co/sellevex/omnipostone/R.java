package uk.co.sellevex.omnipostone;

public final class R {
  private R() { }

  public static final class color {
    private color() { }
    public static int result_text = 2131034302;
    public static int result_view = 2131034303;
    public static int viewfinder_frame = 2131034320;

  }

  public static final class dimen {
    private dimen() { }
    public static int activity_horizontal_margin = 2131099730;
    public static int activity_vertical_margin = 2131099731;

  }

  public static final class drawable {
    private drawable() { }
    public static int borders = 2131165271;
    public static int exit = 2131165285;
    public static int ic_launcher = 2131165288;
    public static int icon = 2131165293;
    public static int light_off = 2131165294;
    public static int light_on = 2131165295;
    public static int settings = 2131165329;
    public static int settings_button = 2131165330;
    public static int shutter = 2131165331;
    public static int shutter_button = 2131165332;
    public static int shutter_pressed = 2131165333;
    public static int sshutter = 2131165334;
    public static int sshutter_button = 2131165335;
    public static int sshutter_pressed = 2131165336;
    public static int torch_button = 2131165340;

  }

  public static final class id {
    private id() { }
    public static int AnnotateBack = 2131230721;
    public static int AnnotateNext = 2131230722;
    public static int CanvasView = 2131230726;
    public static int ColourWheel = 2131230727;
    public static int ColourWheelview = 2131230728;
    public static int TitleBar = 2131230739;
    public static int btn_capture = 2131230814;
    public static int cameraText = 2131230816;
    public static int camera_button_view = 2131230817;
    public static int cancel_action = 2131230818;
    public static int capture_finish_button = 2131230820;
    public static int capture_image_button = 2131230821;
    public static int capture_torch_button = 2131230822;
    public static int close_button = 2131230842;
    public static int closescan_button = 2131230843;
    public static int menu_about = 2131230961;
    public static int menu_settings = 2131230962;
    public static int ocr_decode = 2131231009;
    public static int ocr_result_text_view = 2131231010;
    public static int preview_view = 2131231029;
    public static int quit = 2131231032;
    public static int relativeLayout = 2131231036;
    public static int relativeLayout3 = 2131231037;
    public static int restart_preview = 2131231038;
    public static int result_view = 2131231039;
    public static int settings_button = 2131231070;
    public static int singleShot = 2131231076;
    public static int switch_flashlight = 2131231104;
    public static int textView = 2131231130;
    public static int textView2 = 2131231131;
    public static int textView3 = 2131231132;
    public static int texture = 2131231142;
    public static int torch_button = 2131231150;
    public static int torchscan_button = 2131231151;
    public static int webViewPlaceholder = 2131231172;
    public static int zxing_barcode_scanner = 2131231179;
    public static int zxing_barcode_surface = 2131231180;
    public static int zxing_status_view = 2131231189;
    public static int zxing_viewfinder_view = 2131231190;

  }

  public static final class layout {
    private layout() { }
    public static int activity_barcode_scanner = 2131427356;
    public static int activity_barcodescanner2 = 2131427357;
    public static int activity_drawing = 2131427358;
    public static int activity_main = 2131427359;
    public static int activity_rapid_camera = 2131427360;
    public static int capture = 2131427361;
    public static int custom_barcode_scanner = 2131427362;
    public static int rapidcamera2 = 2131427428;

  }

  public static final class menu {
    private menu() { }
    public static int capture = 2131492864;
    public static int menu_main = 2131492865;

  }

  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher = 2131558400;

  }

  public static final class string {
    private string() { }
    public static int action_settings = 2131755035;
    public static int app_name = 2131755036;
    public static int copyright = 2131755046;
    public static int copyright_short = 2131755047;
    public static int eula = 2131755050;
    public static int hello_world = 2131755054;
    public static int menu_about = 2131755087;
    public static int menu_settings = 2131755088;
    public static int title_activity_rapid_camera = 2131755131;
    public static int updates = 2131755132;
    public static int version_name = 2131755133;

  }

  public static final class style {
    private style() { }
    public static int AppTheme = 2131820552;

  }

  public static final class styleable {
    private styleable() { }
    public static int[] CustomViewfinder = new int[0];

  }

  public static final class xml {
    private xml() { }
    public static int file_paths = 2131951616;
    public static int preferences = 2131951617;

  }

}
