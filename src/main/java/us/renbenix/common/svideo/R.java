package us.renbenix.common.svideo;

public final class R
{
  private R() {}

  public static final class attr
  {
    public static final int font = 2130903195;
    public static final int fontProviderAuthority = 2130903197;
    public static final int fontProviderCerts = 2130903198;
    public static final int fontProviderFetchStrategy = 2130903199;
    public static final int fontProviderFetchTimeout = 2130903200;
    public static final int fontProviderPackage = 2130903201;
    public static final int fontProviderQuery = 2130903202;
    public static final int fontStyle = 2130903203;
    public static final int fontWeight = 2130903205;

    private attr() {}
  }

  public static final class bool
  {
    public static final int abc_action_bar_embed_tabs = 2130968576;

    private bool() {}
  }

  public static final class color
  {
    public static final int notification_action_color_filter = 2131034210;
    public static final int notification_icon_bg_color = 2131034211;
    public static final int notification_material_background_media_default_color = 2131034212;
    public static final int primary_text_default_material_dark = 2131034254;
    public static final int ripple_material_light = 2131034260;
    public static final int secondary_text_default_material_dark = 2131034263;
    public static final int secondary_text_default_material_light = 2131034264;

    private color() {}
  }

  public static final class dimen
  {
    public static final int compat_button_inset_horizontal_material = 2131099732;
    public static final int compat_button_inset_vertical_material = 2131099733;
    public static final int compat_button_padding_horizontal_material = 2131099734;
    public static final int compat_button_padding_vertical_material = 2131099735;
    public static final int compat_control_corner_material = 2131099736;
    public static final int notification_action_icon_size = 2131100185;
    public static final int notification_action_text_size = 2131100186;
    public static final int notification_big_circle_margin = 2131100187;
    public static final int notification_content_margin_start = 2131100188;
    public static final int notification_large_icon_height = 2131100189;
    public static final int notification_large_icon_width = 2131100190;
    public static final int notification_main_column_padding_top = 2131100191;
    public static final int notification_media_narrow_margin = 2131100192;
    public static final int notification_right_icon_size = 2131100193;
    public static final int notification_right_side_padding_top = 2131100194;
    public static final int notification_small_icon_background_padding = 2131100195;
    public static final int notification_small_icon_size_as_large = 2131100196;
    public static final int notification_subtext_size = 2131100197;
    public static final int notification_top_pad = 2131100198;
    public static final int notification_top_pad_large_text = 2131100199;

    private dimen() {}
  }

  public static final class drawable
  {
    public static final int notification_action_background = 2131165436;
    public static final int notification_bg = 2131165437;
    public static final int notification_bg_low = 2131165438;
    public static final int notification_bg_low_normal = 2131165439;
    public static final int notification_bg_low_pressed = 2131165440;
    public static final int notification_bg_normal = 2131165441;
    public static final int notification_bg_normal_pressed = 2131165442;
    public static final int notification_icon_background = 2131165443;
    public static final int notification_template_icon_bg = 2131165444;
    public static final int notification_template_icon_low_bg = 2131165445;
    public static final int notification_tile_bg = 2131165446;
    public static final int notify_panel_notification_icon_bg = 2131165447;

    private drawable() {}
  }

  public static final class id
  {
    public static final int action0 = 2131296314;
    public static final int action_container = 2131296324;
    public static final int action_divider = 2131296326;
    public static final int action_image = 2131296327;
    public static final int action_text = 2131296333;
    public static final int actions = 2131296335;
    public static final int async = 2131296356;
    public static final int blocking = 2131296363;
    public static final int cancel_action = 2131296400;
    public static final int chronometer = 2131296431;
    public static final int end_padder = 2131296490;
    public static final int forever = 2131296550;
    public static final int icon = 2131296570;
    public static final int icon_group = 2131296571;
    public static final int info = 2131296587;
    public static final int italic = 2131296589;
    public static final int line1 = 2131296610;
    public static final int line3 = 2131296611;
    public static final int media_actions = 2131296623;
    public static final int normal = 2131296638;
    public static final int notification_background = 2131296639;
    public static final int notification_main_column = 2131296640;
    public static final int notification_main_column_container = 2131296641;
    public static final int right_icon = 2131296730;
    public static final int right_side = 2131296731;
    public static final int status_bar_latest_event_content = 2131296793;
    public static final int text = 2131296818;
    public static final int text2 = 2131296819;
    public static final int time = 2131296841;
    public static final int title = 2131296842;

    private id() {}
  }

  public static final class integer
  {
    public static final int cancel_button_image_alpha = 2131361794;
    public static final int status_bar_notification_info_maxnum = 2131361798;

    private integer() {}
  }

  public static final class layout
  {
    public static final int notification_action = 2131492934;
    public static final int notification_action_tombstone = 2131492935;
    public static final int notification_media_action = 2131492936;
    public static final int notification_media_cancel_action = 2131492937;
    public static final int notification_template_big_media = 2131492938;
    public static final int notification_template_big_media_custom = 2131492939;
    public static final int notification_template_big_media_narrow = 2131492940;
    public static final int notification_template_big_media_narrow_custom = 2131492941;
    public static final int notification_template_custom_big = 2131492942;
    public static final int notification_template_icon_group = 2131492943;
    public static final int notification_template_lines_media = 2131492944;
    public static final int notification_template_media = 2131492945;
    public static final int notification_template_media_custom = 2131492946;
    public static final int notification_template_part_chronometer = 2131492947;
    public static final int notification_template_part_time = 2131492948;

    private layout() {}
  }

  public static final class string
  {
    public static final int app_name = 2131820611;
    public static final int status_bar_notification_info_overflow = 2131820806;

    private string() {}
  }

  public static final class style
  {
    public static final int TextAppearance_Compat_Notification = 2131886370;
    public static final int TextAppearance_Compat_Notification_Info = 2131886371;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131886372;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131886373;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886374;
    public static final int TextAppearance_Compat_Notification_Media = 2131886375;
    public static final int TextAppearance_Compat_Notification_Time = 2131886376;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131886377;
    public static final int TextAppearance_Compat_Notification_Title = 2131886378;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131886379;
    public static final int Widget_Compat_NotificationActionContainer = 2131886486;
    public static final int Widget_Compat_NotificationActionText = 2131886487;

    private style() {}
  }

  public static final class styleable
  {
    public static final int[] FontFamily = { 2130903197, 2130903198, 2130903199, 2130903200, 2130903201, 2130903202 };

    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903195, 2130903203, 2130903204, 2130903205, 2130903479 };

    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;

    private styleable() {}
  }
}
