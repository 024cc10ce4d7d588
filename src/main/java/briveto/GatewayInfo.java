/*
 * Mutable bean for one gateway's settings, such as package type, quota, area code, provider id,
 * token, ticket and expiry. Every field is public and has a plain setter, and every field except
 * version has a getter. No accessor validates, converts or copies, so a value read back is the one
 * stored. Numbers start at zero and strings at null until set.
 */
package briveto;

public class GatewayInfo {

    public int packageType;
    public int quota;
    public int areaCode;
    public int retryCount;
    /**
     * String fields like this stay null until their setter runs, and their getters pass that null
     * through.
     */
    public String remark;
    public int status;
    public String title;
    public int sortOrder;
    public String description;
    public int level;
    public int providerId;
    public String token;
    /**
     * Nothing ties limit to quota or retryCount; each is set on its own.
     */
    public int limit;
    public String ticket;
    /**
     * The only long field; it is stored and returned unchanged, with no unit or range enforced
     * here.
     */
    public long expireTime;
    public String serviceName;
    /**
     * Has a setter but no getter, so readers use the public field directly.
     */
    public int version;

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getDescription() {
        return description;
    }

    public int getLevel() {
        return level;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getToken() {
        return token;
    }

    public int getLimit() {
        return limit;
    }

    public String getTicket() {
        return ticket;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPackageType() {
        return packageType;
    }

    public int getQuota() {
        return quota;
    }

    public int getAreaCode() {
        return areaCode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getRemark() {
        return remark;
    }

    public int getStatus() {
        return status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
