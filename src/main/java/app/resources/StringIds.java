/*
 * Maps string names to fixed int ids, mixing inline constants with blank finals assigned by the
 * static block at the end. Values run from 2131755009 to 2131755035 in declaration order, then
 * jump to 2131755208 and 2131755219. A switch can use only the inline fields as case labels.
 */
package app.resources;

/**
 * String resource ids.
 */
public final class StringIds {
  public static final int abc_action_bar_home_description = 2131755009;

  /**
   * A blank final, set to 2131755010 in the static block, which fills the slot between two inline
   * constants.
   */
  public static final int abc_action_bar_up_description;

  public static final int abc_action_menu_overflow_description = 2131755011;

  public static final int abc_action_mode_done = 2131755012;

  public static final int abc_activity_chooser_view_see_all = 2131755013;

  public static final int abc_activitychooserview_choose_application = 2131755014;

  public static final int abc_capital_off = 2131755015;

  public static final int abc_capital_on = 2131755016;

  /**
   * Starts a run of ten blank finals, 2131755017 through 2131755026. The static block assigns them
   * in the same order.
   */
  public static final int abc_menu_alt_shortcut_label;

  public static final int abc_menu_ctrl_shortcut_label;

  public static final int abc_menu_delete_shortcut_label;

  public static final int abc_menu_enter_shortcut_label;

  public static final int abc_menu_function_shortcut_label;

  public static final int abc_menu_meta_shortcut_label;

  public static final int abc_menu_shift_shortcut_label;

  public static final int abc_menu_space_shortcut_label;

  public static final int abc_menu_sym_shortcut_label;

  public static final int abc_prepend_shortcut_label;

  public static final int abc_search_hint = 2131755027;

  public static final int abc_searchview_description_clear = 2131755028;

  public static final int abc_searchview_description_query = 2131755029;

  /**
   * Set to 2131755030 below, which closes the gap between the inline values 2131755029 and
   * 2131755031.
   */
  public static final int abc_searchview_description_search;

  public static final int abc_searchview_description_submit = 2131755031;

  public static final int abc_searchview_description_voice = 2131755032;

  public static final int abc_shareactionprovider_share_with = 2131755033;

  public static final int abc_shareactionprovider_share_with_application = 2131755034;

  public static final int abc_toolbar_collapse_description = 2131755035;

  public static final int search_menu_title = 2131755208;

  public static final int status_bar_notification_info_overflow = 2131755219;

  static {
    // The compiler requires each blank final to be assigned exactly once here. A new field
    // declared without an initializer needs a matching line in this block.
    abc_action_bar_up_description = 2131755010;
    abc_menu_alt_shortcut_label = 2131755017;
    abc_menu_ctrl_shortcut_label = 2131755018;
    abc_menu_delete_shortcut_label = 2131755019;
    abc_menu_enter_shortcut_label = 2131755020;
    abc_menu_function_shortcut_label = 2131755021;
    abc_menu_meta_shortcut_label = 2131755022;
    abc_menu_shift_shortcut_label = 2131755023;
    abc_menu_space_shortcut_label = 2131755024;
    abc_menu_sym_shortcut_label = 2131755025;
    abc_prepend_shortcut_label = 2131755026;
    abc_searchview_description_search = 2131755030;
  }
}
