package ws.cysano.im.JucoreAdp.BriveTo;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;

/**
 * Forwards each command of IBriveToInstance to the core library's Java face.
 */
public class BriveToInstance implements IBriveToInstance {

	@Override
	public boolean GetMyBalance(long cmdCookie, int commandTag) {
		return Jucore.getInstance().getJucoreAdpApi().GetMyBalance(cmdCookie, commandTag);
	}

	@Override
	public boolean GetTelviVexList(long cmdCookie, int commandTag) {
		return Jucore.getInstance().getJucoreAdpApi().GetTelviVexList(cmdCookie, commandTag);
	}

	@Override
	public boolean TelviVexSetting(long cmdCookie, int commandTag, TelviVexSettingParam param) {
		return Jucore.getInstance().getJucoreAdpApi().TelviVexSetting(cmdCookie, commandTag, param);
	}

	@Override
	public boolean OrderTelviVex(long cmdCookie, int commandTag, OrderTelviVexParam param) {
		return Jucore.getInstance().getJucoreAdpApi().OrderTelviVex(cmdCookie, commandTag, param);
	}

	@Override
	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, Vector<?> nearbyAreaCodes, int type) {
		return Jucore.getInstance().getJucoreAdpApi().RequestTelviVex(cmdCookie, commandTag, countryCode, areaCode, count, nearbyAreaCodes, type);
	}

	@Override
	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, boolean bRandom) {
		return Jucore.getInstance().getJucoreAdpApi().RequestTelviVex(cmdCookie, commandTag, countryCode, areaCode, count, bRandom);
	}

	@Override
	public boolean GetVirtualProductList(long cmdCookie, int commandTag, int productType, int countryCode, String isoCode, String currency, String language) {
		return Jucore.getInstance().getJucoreAdpApi().GetVirtualProductList(cmdCookie, commandTag, productType, countryCode, isoCode, currency, language);
	}

	@Override
	public boolean TrialCallPlan(long cmdCookie, int commandTag, String phoneNumber) {
		return Jucore.getInstance().getJucoreAdpApi().TrialCallPlan(cmdCookie, commandTag, phoneNumber);
	}

	@Override
	public boolean CheckNumberStatus(long cmdCookie, int commandTag, int countryCode, int areaCode, int phoneType, String phoneNumber) {
		return Jucore.getInstance().getJucoreAdpApi().CheckNumberStatus(cmdCookie, commandTag, countryCode, areaCode, phoneType, phoneNumber);
	}

	@Override
	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int callPlanId, int phoneType, boolean bPrimary) {
		return Jucore.getInstance().getJucoreAdpApi().RebindPhoneNumToCallPlan(cmdCookie, commandTag, countryCode, areaCode, phoneNumber, callPlanId, phoneType, bPrimary);
	}

	@Override
	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int callPlanId, int phoneType, boolean bPrimary, String couponId, int payType) {
		return Jucore.getInstance().getJucoreAdpApi().RebindPhoneNumToCallPlan(cmdCookie, commandTag, countryCode, areaCode, phoneNumber, callPlanId, phoneType, bPrimary, couponId, payType);
	}

	@Override
	public boolean GetSMSGatewayEx(long cmdCookie, int commandTag, int countryCode, String toNumber, String fromNumber, int providerId, long timestamp, int retry, String content, String extra) {
		return Jucore.getInstance().getJucoreAdpApi().GetSMSGatewayEx(cmdCookie, commandTag, countryCode, toNumber, fromNumber, providerId, timestamp, retry, content, extra);
	}

	@Override
	public boolean ResignCallRecordingURL(long cmdCookie, int commandTag, String url) {
		return Jucore.getInstance().getJucoreAdpApi().ResignCallRecordingURL(cmdCookie, commandTag, url);
	}

	@Override
	public boolean RequestSpecialNumberList(long cmdCookie, int commandTag, int countryCode, String pattern, int count) {
		return Jucore.getInstance().getJucoreAdpApi().RequestSpecialNumberList(cmdCookie, commandTag, countryCode, pattern, count);
	}

	@Override
	public boolean RequestNXXList(long cmdCookie, int commandTag, int countryCode, int areaCode) {
		return Jucore.getInstance().getJucoreAdpApi().RequestNXXList(cmdCookie, commandTag, countryCode, areaCode);
	}

	@Override
	public boolean ApplyPSTNCallRequest(long cmdCookie, int commandTag, ApplyPSTNCallRequestParam param) {
		return Jucore.getInstance().getJucoreAdpApi().ApplyPSTNCallRequest(cmdCookie, commandTag, param);
	}

	@Override
	public boolean SendUDPPingRequest(String server, int port, int id) {
		return Jucore.getInstance().getJucoreAdpApi().SendUDPPingRequest(server, port, id);
	}

	@Override
	public boolean CreateSerializer() {
		return Jucore.getInstance().getJucoreAdpApi().CreateSerializer();
	}

	@Override
	public boolean Serialize(byte value) {
		return Jucore.getInstance().getJucoreAdpApi().Serialize(value);
	}

	@Override
	public boolean Serialize(short value) {
		return Jucore.getInstance().getJucoreAdpApi().Serialize(value);
	}

	@Override
	public boolean Serialize(int value) {
		return Jucore.getInstance().getJucoreAdpApi().Serialize(value);
	}

	@Override
	public boolean Serialize(long value) {
		return Jucore.getInstance().getJucoreAdpApi().Serialize(value);
	}

	@Override
	public boolean Serialize(String value) {
		return Jucore.getInstance().getJucoreAdpApi().Serialize(value);
	}

	@Override
	public int SerializeTellPos() {
		return Jucore.getInstance().getJucoreAdpApi().SerializeTellPos();
	}

	@Override
	public boolean SerializeSeek(int pos) {
		return Jucore.getInstance().getJucoreAdpApi().SerializeSeek(pos);
	}

	@Override
	public byte[] GetSerializeResult() {
		return Jucore.getInstance().getJucoreAdpApi().GetSerializeResult();
	}

	@Override
	public boolean DestroySerializer() {
		return Jucore.getInstance().getJucoreAdpApi().DestroySerializer();
	}

	@Override
	public boolean CreateDeserializer(byte[] data) {
		return Jucore.getInstance().getJucoreAdpApi().CreateDeserializer(data);
	}

	@Override
	public byte DeserializeByte() {
		return Jucore.getInstance().getJucoreAdpApi().DeserializeByte();
	}

	@Override
	public short DeserializeShort() {
		return Jucore.getInstance().getJucoreAdpApi().DeserializeShort();
	}

	@Override
	public int DeserializeInt() {
		return Jucore.getInstance().getJucoreAdpApi().DeserializeInt();
	}

	@Override
	public long DeserializeUint() {
		return Jucore.getInstance().getJucoreAdpApi().DeserializeUint();
	}

	@Override
	public long DeserializeLong() {
		return Jucore.getInstance().getJucoreAdpApi().DeserializeLong();
	}

	@Override
	public String DeserializeString(int length) {
		return Jucore.getInstance().getJucoreAdpApi().DeserializeString(length);
	}

	@Override
	public boolean DeserializeSkip(int length) {
		return Jucore.getInstance().getJucoreAdpApi().DeserializeSkip(length);
	}

	@Override
	public boolean DestroyDeserializer() {
		return Jucore.getInstance().getJucoreAdpApi().DestroyDeserializer();
	}
}
