package com.evnomex.misanitas;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int slide_in_left = 2130771997;
    public static int slide_in_right = 2130771998;
    public static int slide_out_left = 2130771999;
    public static int slide_out_right = 2130772000;
  }

  public static final class array {
    private array() {}

    public static int genero = 2130903044;
  }

  public static final class color {
    private color() {}

    public static int appBackgroundColor = 2131099677;
    public static int btn_finish_chat_bg = 2131099697;
    public static int btn_finish_chat_textcolor = 2131099698;
    public static int cdv_splashscreen_background = 2131099707;
    public static int cdv_splashscreen_icon_background = 2131099708;
    public static int chat_automatic_message_separator_color = 2131099709;
    public static int chat_mine_backgroundcolor = 2131099710;
    public static int chat_mine_textcolor = 2131099711;
    public static int chat_mine_time_textcolor = 2131099712;
    public static int chat_mine_username_textcolor = 2131099713;
    public static int chat_other_message_textcolor = 2131099714;
    public static int chat_other_message_username_textcolor = 2131099715;
    public static int chat_other_time_textcolor = 2131099716;
    public static int chat_separator_color = 2131099717;
    public static int chat_time_color = 2131099718;
    public static int colorAccent = 2131099719;
    public static int colorPrimary = 2131099720;
    public static int colorPrimaryDark = 2131099721;
    public static int textColorHint = 2131099840;
    public static int textColorPrimary = 2131099841;
    public static int textColorSecondary = 2131099842;
  }

  public static final class dimen {
    private dimen() {}

    public static int action_bar_margin_sides = 2131165265;
    public static int chat_header_height = 2131165271;
    public static int fab_margin = 2131165327;
    public static int large_fontsize = 2131165342;
    public static int large_margin = 2131165343;
    public static int medium_fontsize = 2131165344;
    public static int medium_large_margin = 2131165345;
    public static int medium_margin = 2131165346;
    public static int normal_fontsize = 2131165395;
    public static int normal_large_fontsize = 2131165396;
    public static int semi_large_fontsize = 2131165418;
    public static int small_fontsize = 2131165419;
    public static int small_margin = 2131165420;
    public static int small_medium_fontsize = 2131165421;
    public static int small_medium_margin = 2131165422;
    public static int ultralarge_fontsize = 2131165442;
    public static int x24large_fontsize = 2131165443;
    public static int xlarge_fontsize = 2131165444;
    public static int xlarge_margin = 2131165445;
    public static int xsmall_margin = 2131165446;
    public static int xxlarge_fontsize = 2131165447;
    public static int xxlarge_margin = 2131165448;
    public static int xxxlarge_fontsize = 2131165449;
    public static int xxxlarge_margin = 2131165450;
    public static int xxxxlarge_fontsize = 2131165451;
  }

  public static final class drawable {
    private drawable() {}

    public static int anura_button_corners = 2131230805;
    public static int chat_edit_text_background = 2131230816;
    public static int chat_message_other_background = 2131230817;
    public static int ic_action_next_item = 2131230850;
    public static int ic_action_previous_item = 2131230852;
    public static int ic_action_remove = 2131230853;
    public static int ic_bubble_mine = 2131230856;
    public static int ic_bubble_other = 2131230857;
    public static int ic_cdv_splashscreen = 2131230864;
    public static int ic_height_linear = 2131230867;
    public static int ic_evnomex_avatar = 2131230873;
    public static int ic_user_avatar = 2131230881;
    public static int notification_icon = 2131230894;
    public static int notification_icon_saludconectada = 2131230896;
  }

  public static final class id {
    private id() {}

    public static int altura = 2131361866;
    public static int alturaText = 2131361867;
    public static int btn_close = 2131361899;
    public static int btn_finish_chat = 2131361900;
    public static int camera_container = 2131361905;
    public static int camera_loader = 2131361906;
    public static int camera_loader_spinner = 2131361907;
    public static int config_activity = 2131361924;
    public static int connect_btn = 2131361925;
    public static int container = 2131361927;
    public static int datosBasicos = 2131361940;
    public static int diabetico = 2131361952;
    public static int diabeticoText = 2131361953;
    public static int edad = 2131361973;
    public static int edadText = 2131361974;
    public static int edit_chat = 2131361975;
    public static int frame_camera_cont = 2131361999;
    public static int frame_container = 2131362000;
    public static int frame_view = 2131362001;
    public static int fumar = 2131362004;
    public static int fumarText = 2131362005;
    public static int genero = 2131362006;
    public static int generoText = 2131362007;
    public static int hipertension = 2131362017;
    public static int hipertensionText = 2131362018;
    public static int imageView = 2131362031;
    public static int img_chat_avatar = 2131362038;
    public static int measurement_view = 2131362070;
    public static int medicacion = 2131362072;
    public static int medicacionText = 2131362073;
    public static int peso = 2131362106;
    public static int pesoText = 2131362107;
    public static int picture_view = 2131362108;
    public static int rv_chat = 2131362124;
    public static int tv_messagetext = 2131362228;
    public static int tv_text = 2131362231;
    public static int tv_time = 2131362232;
    public static int tv_username = 2131362233;
    public static int video_view = 2131362240;
  }

  public static final class layout {
    private layout() {}

    public static int activity_anura = 2131558428;
    public static int activity_chat = 2131558429;
    public static int activity_config_anura = 2131558430;
    public static int automatic_message_layout = 2131558432;
    public static int biometric_activity = 2131558433;
    public static int camera_activity = 2131558436;
    public static int chat_message_agent_layout = 2131558437;
    public static int chat_message_user_layout = 2131558438;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int CHAT_AGENT_JOINED_TO_CONVERSATION = 2131755008;
    public static int CHAT_AGENT_LEFT_CONVERSATION = 2131755009;
    public static int CHAT_CLOSE_CONFIRM_TEXT = 2131755010;
    public static int CHAT_EDIT_HINT = 2131755011;
    public static int CHAT_FINISHED_MESSAGE = 2131755012;
    public static int CHAT_FINISH_CONVERSATION_BUTTON_TEXT = 2131755013;
    public static int CHAT_FINISH_CONVERSATION_CONFIRM_TEXT = 2131755014;
    public static int CHAT_GENERIC_SERVER_ERROR = 2131755015;
    public static int CHAT_SESSION_EXPIRED_TEXT = 2131755016;
    public static int CHAT_TITLE = 2131755017;
    public static int CHAT_USER_JOINED_TO_CONVERSATION = 2131755018;
    public static int CHAT_USER_LEFT_CONVERSATION = 2131755019;
    public static int CONFIRMATION_BUTTON_NO = 2131755020;
    public static int CONFIRMATION_BUTTON_YES = 2131755021;
    public static int ERROR_DIALOG_BUTTON_ACCEPT = 2131755022;
    public static int activity_name = 2131755055;
    public static int anura_acercate = 2131755057;
    public static int anura_acercate_dos = 2131755058;
    public static int anura_analizando = 2131755059;
    public static int anura_calibrar = 2131755060;
    public static int anura_cancelado = 2131755061;
    public static int anura_centra_cara = 2131755062;
    public static int anura_comienza = 2131755063;
    public static int anura_config_altura = 2131755064;
    public static int anura_config_diabetico = 2131755065;
    public static int anura_config_edad = 2131755066;
    public static int anura_config_fumar = 2131755067;
    public static int anura_config_genero = 2131755068;
    public static int anura_config_guardar = 2131755069;
    public static int anura_config_hipertension = 2131755070;
    public static int anura_config_medicacion = 2131755071;
    public static int anura_config_no = 2131755072;
    public static int anura_config_peso = 2131755073;
    public static int anura_config_salud = 2131755074;
    public static int anura_config_si = 2131755075;
    public static int anura_demasiado = 2131755076;
    public static int anura_demasiado_dos = 2131755077;
    public static int anura_desviate = 2131755078;
    public static int anura_errorgeneral = 2131755079;
    public static int anura_faceerror = 2131755080;
    public static int anura_intenta = 2131755082;
    public static int anura_luz_fondo = 2131755083;
    public static int anura_luz_fondo_dos = 2131755084;
    public static int anura_mal_ilumninada = 2131755085;
    public static int anura_mal_ilumninada_dos = 2131755086;
    public static int anura_mantener = 2131755087;
    public static int anura_mantener_dos = 2131755088;
    public static int anura_mantener_tres = 2131755089;
    public static int anura_medicion_iniciada = 2131755090;
    public static int anura_mirar = 2131755091;
    public static int anura_mirar_dos = 2131755092;
    public static int anura_nocamera = 2131755093;
    public static int anura_nored = 2131755094;
    public static int anura_perfecto = 2131755095;
    public static int anura_resultado_final = 2131755096;
    public static int anura_velocidad_cuadro = 2131755097;
    public static int anura_velocidad_cuadro_dos = 2131755098;
    public static int app_name = 2131755099;
    public static int default_web_client_id = 2131755134;
    public static int firebase_database_url = 2131755173;
    public static int gcm_defaultSenderId = 2131755174;
    public static int google_api_key = 2131755178;
    public static int google_app_id = 2131755179;
    public static int google_crash_reporting_api_key = 2131755180;
    public static int google_storage_bucket = 2131755181;
    public static int launcher_name = 2131755197;
    public static int monitoriza_bluetoothOff = 2131755199;
    public static int monitoriza_bluetoothOffMessage = 2131755200;
    public static int monitoriza_description = 2131755201;
    public static int monitoriza_title = 2131755202;
    public static int privacy_policy_url = 2131755211;
    public static int project_id = 2131755212;
    public static int push_notification_call_text = 2131755213;
    public static int push_notification_call_title = 2131755214;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820550;
    public static int AppTheme_FullScreen = 2131820551;
    public static int AppTheme_NoActionBar = 2131820552;
    public static int AppTheme_NoActionBar_AppBarOverlay = 2131820553;
    public static int AppTheme_NoActionBar_NoActionBar = 2131820554;
    public static int AppTheme_NoActionBar_PopupOverlay = 2131820555;
    public static int CameraPreviewTheme = 2131820753;
    public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131820927;
    public static int Theme_App_SplashScreen = 2131820905;
    public static int Theme_Plugin_Evnomex = 2131820956;
    public static int TransparentTheme = 2131820981;
    public static int dialogTheme = 2131821104;
  }

  public static final class xml {
    private xml() {}

    public static int camera_provider_paths = 2131951616;
    public static int cdv_core_file_provider_paths = 2131951617;
    public static int config = 2131951618;
    public static int documentviewer_file_paths = 2131951619;
    public static int opener_paths = 2131951621;
    public static int sharing_paths = 2131951622;
  }
}
