package app.resources;

import ws.cysano.im.R;

/**
 * Holds dimension resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class DimenRes {
    public static int app_260dp = R.dimen.app_260dp;
    public static int app_4dp = R.dimen.app_4dp;
    public static int app_50dp = R.dimen.app_50dp;
    public static int app_65dp = R.dimen.app_65dp;
    public static int app_6dp = R.dimen.app_6dp;
    public static int banner_horizontal_margin = R.dimen.banner_horizontal_margin;
    public static int banner_indicator_width = R.dimen.banner_indicator_width;
    public static int bottomBarHeight = R.dimen.bottom_bar_height;
    public static int cardSpacing = R.dimen.cardSpacing;
    public static int chat_bottom_layout_height = R.dimen.chat_bottom_layout_height;
    public static int chat_emoji_height = R.dimen.chat_emoji_height;
    public static int chat_lock_hint_margin_top = R.dimen.chat_lock_hint_margin_top;
    public static int chat_lock_icon_padding = R.dimen.chat_lock_icon_padding;
    public static int chat_lock_icon_size = R.dimen.chat_lock_icon_size;
    public static int chat_sendbtn_text_left_margin = R.dimen.chat_sendbtn_text_left_margin;
    public static int chat_user_background_padding = R.dimen.chat_user_background_padding;
    public static int chat_viewpager_height_landscape = R.dimen.chat_viewpager_height_landscape;
    public static int chat_viewpager_top_margin = R.dimen.chat_viewpager_top_margin;
    public static int country_item_height = R.dimen.country_item_height;
    public static int drop_down_popup_offset = R.dimen.drop_down_popup_offset;
    public static int emoji_view_height = R.dimen.emoji_view_height;
    public static int emoticonSize = R.dimen.emoticonSize;
    public static int headerTitleMaxWidth = R.dimen.headerTitleMaxWidth;
    public static int icon_size_large_logo = R.dimen.icon_size_large_logo;
    public static int icon_size_search_logo = R.dimen.icon_size_search_logo;
    public static int imageItemHeight = R.dimen.imageItemHeight;
    public static int imageWidth = R.dimen.imageWidth;
    public static int invite_title_text_size = R.dimen.invite_title_text_size;
    public static int keypad_key_height = R.dimen.keypad_key_height;
    public static int keypadDigitSize = R.dimen.keypadDigitSize;
    public static int narrowMaxWidth = R.dimen.narrowMaxWidth;
    public static int phoneEntryMargin = R.dimen.phoneEntryMargin;
    public static int phoneNumberMargin = R.dimen.phoneNumberMargin;
    public static int popupOffsetY = R.dimen.popupOffsetY;
    public static int refresh_balance_float_view_height = R.dimen.refresh_balance_float_view_height;
    public static int security_tips_icon_height = R.dimen.security_tips_icon_height;
    public static int statusIndicatorSize = R.dimen.statusIndicatorSize;
    public static int stickerDownloadButtonTopMargin = R.dimen.stickerDownloadButtonTopMargin;
    public static int stickerDownloadButtonWidth = R.dimen.stickerDownloadButtonWidth;
    public static int stickerDownloadTopMargin = R.dimen.stickerDownloadTopMargin;
    public static int strike_text_size = R.dimen.strike_text_size;
    public static int tip_number_size = R.dimen.tip_number_size;
    public static int tip_unit_size = R.dimen.tip_unit_size;
    public static int touch_hide_distance = R.dimen.touch_hide_distance;
    public static int trialNumberTextSize = R.dimen.trialNumberTextSize;
    public static int wideMaxWidth = R.dimen.wideMaxWidth;
}
