/*
 * Fills a BidirectionalMap from integer icon ids to icon name strings. Each call creates a new map
 * and puts keys 0 through 77 in order, 78 entries in all.
 */
package app.storage2;

import android.content.Context;

import app.data.BidirectionalMap;

public abstract class PasswordIcons {
    /**
     * Keys run consecutively from 0 to 77, so an id outside that range has no entry.
     */
    static public BidirectionalMap buildIconMap(Context context) {
        BidirectionalMap iconMap = new BidirectionalMap();
        // Id 0 maps to the empty string rather than to an icon name.
        iconMap.put(0, "");
        iconMap.put(1, "password_icon_baidu");
        iconMap.put(2, "password_icon_souhu");
        iconMap.put(3, "password_icon_wangyi");
        iconMap.put(4, "password_icon_sina");
        iconMap.put(5, "password_icon_tianya");
        iconMap.put(6, "password_icon_renren");
        // Ids 7, 8 and 15 use the spellings "iocn" and "passwrod"; lookups by name must use these
        // strings exactly as written.
        iconMap.put(7, "password_iocn_youku");
        iconMap.put(8, "password_iocn_aiqiyi");
        iconMap.put(9, "password_icon_taobao");
        iconMap.put(10, "password_icon_jingdong");
        iconMap.put(11, "password_icon_yixun");
        iconMap.put(12, "password_icon_suning");
        iconMap.put(13, "password_icon_meituan");
        iconMap.put(14, "password_icon_12306");
        iconMap.put(15, "passwrod_icon_xiecheng");
        iconMap.put(16, "password_icon_yilong");
        iconMap.put(17, "password_icon_qunaer");
        iconMap.put(18, "password_icon_dazhong");
        iconMap.put(19, "password_icon_zidingyi");
        iconMap.put(20, "password_icon_facebook");
        iconMap.put(21, "password_icon_twitter");
        iconMap.put(22, "password_icon_google");
        iconMap.put(23, "password_icon_yahoo");
        iconMap.put(24, "password_icon_linkedin");
        iconMap.put(25, "password_icon_pinterest");
        iconMap.put(26, "password_icon_netflix");
        iconMap.put(27, "password_icon_youtube");
        iconMap.put(28, "password_icon_instagram");
        iconMap.put(29, "password_icon_flickr");
        iconMap.put(30, "password_icon_amazon");
        iconMap.put(31, "password_icon_ebay");
        iconMap.put(32, "password_icon_groupon");
        iconMap.put(33, "password_icon_craigslist");
        iconMap.put(34, "password_icon_priceline");
        iconMap.put(35, "password_icon_expedia");
        iconMap.put(36, "password_icon_yelp");
        iconMap.put(37, "password_icon_gmail");
        iconMap.put(38, "password_icon_hotmail");
        // This value repeats the one at id 23, and id 41 repeats id 3, so for these two names the
        // id found by a reverse lookup depends on how BidirectionalMap.put treats a value already
        // present.
        iconMap.put(39, "password_icon_yahoo");
        iconMap.put(40, "password_icon_qqmail");
        iconMap.put(41, "password_icon_wangyi");
        iconMap.put(42, "password_icon_ypuxiang_corporate");
        iconMap.put(43, "password_icon_ypuxiang_custom");
        iconMap.put(44, "password_icon_credit");
        iconMap.put(45, "password_icon_debit");
        iconMap.put(46, "password_icon_bankaccount");
        iconMap.put(47, "password_icon_securities");
        iconMap.put(48, "password_icon_paypal");
        iconMap.put(49, "password_icon_alipay");
        iconMap.put(50, "password_icon_reward");
        iconMap.put(51, "password_icon_qianbaocustom");
        iconMap.put(52, "password_icon_whatsapp");
        iconMap.put(53, "password_icon_line");
        iconMap.put(54, "password_icon_skype");
        iconMap.put(55, "password_icon_itunes");
        iconMap.put(56, "password_icon_dropbox");
        iconMap.put(57, "password_icon_computer");
        iconMap.put(58, "password_icon_server");
        iconMap.put(59, "password_icon_internet");
        iconMap.put(60, "password_icon_wireless");
        iconMap.put(61, "password_icon_game");
        iconMap.put(62, "password_icon_zhanghaocustom");
        iconMap.put(63, "password_icon_qq");
        iconMap.put(64, "password_icon_weixing");
        iconMap.put(65, "password_icon_id");
        iconMap.put(66, "password_icon_driver_license");
        iconMap.put(67, "password_icon_passport");
        iconMap.put(68, "password_icon_social");
        iconMap.put(69, "password_icon_greencard");
        iconMap.put(70, "password_icon_insurance");
        iconMap.put(71, "password_icon_membership");
        iconMap.put(72, "password_icon_zhengjiancustom");
        iconMap.put(73, "password_icon_qitacustom");
        iconMap.put(74, "password_icon_safety");
        iconMap.put(75, "password_icon_calling");
        iconMap.put(76, "password_icon_software");
        // Id 77 is the last entry; the next icon would take id 78 to keep the range consecutive.
        iconMap.put(77, "password_icon_126");
        return iconMap;
    }
}
