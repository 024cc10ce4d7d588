/*
 * Holds one banner page: an optional drawable resource id, text and a type code. Two factories
 * build fixed page lists from resource ids, each page with empty text and type 1.
 */
package app.banner;

import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds;

public class BannerItem {

    public Integer imageRes;
    public String text;
    public int type;

    public BannerItem(Integer imageRes, String text, int type) {
        this.imageRes = imageRes;
        this.text = text;
        this.type = type;
    }

    /**
     * Returns a new raw list of three pages on each call, so a caller may change it without
     * affecting other callers.
     */
    public static List defaultPlans() {
        List banners = new ArrayList<>();
        banners.add(new BannerItem(ResourceIds.firstDefaultBanner, "", 1));
        banners.add(new BannerItem(ResourceIds.secondDefaultBanner, "", 1));
        banners.add(new BannerItem(ResourceIds.thirdDefaultBanner, "", 1));
        return banners;
    }

    public static List alternatePlans() {
        List banners = new ArrayList<>();
        banners.add(new BannerItem(ResourceIds.firstAlternateBanner, "", 1));
        banners.add(new BannerItem(ResourceIds.secondAlternateBanner, "", 1));
        return banners;
    }
}
