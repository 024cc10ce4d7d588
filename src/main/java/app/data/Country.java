/*
 * Plain serializable record for one country. Its fields are either filled one by one by other code
 * or preset by the country-code constructor. toString prints every field for logging.
 */
package app.data;

import java.io.Serializable;

public class Country implements Serializable {
	public Country() {}

	public int countryId;
	public String englishName;
	public String chineseName;
	public String domainName;
	public String phoneCode;
	public String sortKey;

	@Override
	public String toString() {
		return "Country [id=" + countryId + ", englishName=" + englishName
				+ ", chineseName=" + chineseName + ", domainName="
				+ domainName + ", phoneCode=" + phoneCode + ", sort_key="
				+ sortKey + "]";
	}

    /**
     * Only "US" and "CN" fill in any values. Any other code, including null, leaves countryId at 0
     * and every string at null.
     */
    public Country(String countryCode) {
        if("US".equals(countryCode)) {
            countryId = 183;
            englishName = "United States";
            chineseName = "美国";
            domainName = "US";
            phoneCode = "1";
            sortKey = "MEI GUO";
        }else if("CN".equals(countryCode)) {
            countryId = 37;
            englishName = "China";
            chineseName = "中国";
            domainName = "CN";
            phoneCode = "86";
            sortKey = "ZHONG GUO";
        }
    }
}
