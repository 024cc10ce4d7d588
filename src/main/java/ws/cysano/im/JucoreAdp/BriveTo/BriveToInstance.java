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
	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, Vector<?> nearbyAreaCodes, int provinceFlag) {
		return Jucore.getInstance().getJucoreAdpApi().RequestTelviVex(cmdCookie, commandTag, countryCode, areaCode, count, nearbyAreaCodes, provinceFlag);
	}

	@Override
	public boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, boolean provinceFlag) {
		return Jucore.getInstance().getJucoreAdpApi().RequestTelviVex(cmdCookie, commandTag, countryCode, areaCode, count, provinceFlag);
	}

	@Override
	public boolean GetVirtualProductList(long cmdCookie, int commandTag, int productType, int countryCode, String isoCountryCode, String appId, String extra) {
		return Jucore.getInstance().getJucoreAdpApi().GetVirtualProductList(cmdCookie, commandTag, productType, countryCode, isoCountryCode, appId, extra);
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
	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int phoneType, int callPlanId, boolean codeSent) {
		return Jucore.getInstance().getJucoreAdpApi().RebindPhoneNumToCallPlan(cmdCookie, commandTag, countryCode, areaCode, phoneNumber, phoneType, callPlanId, codeSent);
	}

	@Override
	public boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int phoneType, int callPlanId, boolean codeSent, String packageServiceId, int providerId) {
		return Jucore.getInstance().getJucoreAdpApi().RebindPhoneNumToCallPlan(cmdCookie, commandTag, countryCode, areaCode, phoneNumber, phoneType, callPlanId, codeSent, packageServiceId, providerId);
	}

	@Override
	public boolean GetSMSGatewayEx(long cmdCookie, int commandTag, int countryCode, String toNumber, String fromNumber, int myCountryCode, long providerId, int myAreaCode, String packageServiceId, String extra) {
		return Jucore.getInstance().getJucoreAdpApi().GetSMSGatewayEx(cmdCookie, commandTag, countryCode, toNumber, fromNumber, myCountryCode, providerId, myAreaCode, packageServiceId, extra);
	}

	@Override
	public boolean ResignCallRecordingURL(long cmdCookie, int commandTag, String objectId) {
		return Jucore.getInstance().getJucoreAdpApi().ResignCallRecordingURL(cmdCookie, commandTag, objectId);
	}

	@Override
	public boolean RequestSpecialNumberList(long cmdCookie, int commandTag, int countryCode, String areaCode, int count) {
		return Jucore.getInstance().getJucoreAdpApi().RequestSpecialNumberList(cmdCookie, commandTag, countryCode, areaCode, count);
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
	public boolean SendUDPPingRequest(String server, int seq, int port) {
		return Jucore.getInstance().getJucoreAdpApi().SendUDPPingRequest(server, seq, port);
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
