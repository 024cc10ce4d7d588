package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * One cloud-service package; MyBalanceInfo keeps valid and expired ones in separate lists.
 */
public class CloudPackage {
	public String packetName;// 套餐名称
    public int packetId;// 套餐编号
    public long lifeTime;// 有效期
    public long volume;// 容量
    public long startTime;// 开始日期
    public long endTime;// 结束日期
    public int status;// 状态
    public String productId;// 项目id
    public boolean autoRenew;// 是否自动续期
    public String unifiedProductId;	//统一的项目id
}
