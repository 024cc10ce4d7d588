/*
 * Builds, once and in the static initializer, a comma-separated string of eight uppercase
 * identifiers with no trailing comma.
 */
package app.iap;

public abstract class PremiumSkus
{

	static
	{
		premiumFeatures = (new StringBuilder()).append("CM_AND_IAP_PREMIUM_FEATURES,").append("CM_AND_IAP_PREMIUM_FEATURES_PART1,").append("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1,").append("CM_AND_IAP_PREMIUM_FEATURES_PART2,").append("CM_AND_IAP_NEW_PREMIUM_FEATURES,").append("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT,").append("CM_IAP_ADV_DOODLE_007,").append("DA1_IAP_ADV_DOODLE_007").toString();
	}

	public static String premiumFeatures;
}
