package ws.cysano.im.JucoreAdp.BriveTo;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;

/**
 * Private-number (BriveTo) commands, answered through the registered IBriveToCallback, and the byte serializer that the number records are packed with.
 */
public interface IBriveToInstance {

	boolean GetMyBalance(long cmdCookie, int commandTag);

	boolean GetTelviVexList(long cmdCookie, int commandTag);

	boolean TelviVexSetting(long cmdCookie, int commandTag, TelviVexSettingParam param);

	boolean OrderTelviVex(long cmdCookie, int commandTag, OrderTelviVexParam param);

	boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, Vector<?> nearbyAreaCodes, int provinceFlag);

	boolean RequestTelviVex(long cmdCookie, int commandTag, int countryCode, int areaCode, int count, boolean provinceFlag);

	boolean GetVirtualProductList(long cmdCookie, int commandTag, int productType, int countryCode, String isoCountryCode, String appId, String extra);

	boolean TrialCallPlan(long cmdCookie, int commandTag, String phoneNumber);

	boolean CheckNumberStatus(long cmdCookie, int commandTag, int countryCode, int areaCode, int phoneType, String phoneNumber);

	boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int phoneType, int callPlanId, boolean codeSent);

	boolean RebindPhoneNumToCallPlan(long cmdCookie, int commandTag, int countryCode, int areaCode, String phoneNumber, int phoneType, int callPlanId, boolean codeSent, String packageServiceId, int providerId);

	boolean GetSMSGatewayEx(long cmdCookie, int commandTag, int countryCode, String toNumber, String fromNumber, int myCountryCode, long providerId, int myAreaCode, String packageServiceId, String extra);

	boolean ResignCallRecordingURL(long cmdCookie, int commandTag, String objectId);

	boolean RequestSpecialNumberList(long cmdCookie, int commandTag, int countryCode, String areaCode, int count);

	boolean RequestNXXList(long cmdCookie, int commandTag, int countryCode, int areaCode);

	boolean ApplyPSTNCallRequest(long cmdCookie, int commandTag, ApplyPSTNCallRequestParam param);

	boolean SendUDPPingRequest(String server, int seq, int port);

	boolean CreateSerializer();

	boolean Serialize(byte value);

	boolean Serialize(short value);

	boolean Serialize(int value);

	boolean Serialize(long value);

	boolean Serialize(String value);

	int SerializeTellPos();

	boolean SerializeSeek(int pos);

	byte[] GetSerializeResult();

	boolean DestroySerializer();

	boolean CreateDeserializer(byte[] data);

	byte DeserializeByte();

	short DeserializeShort();

	int DeserializeInt();

	long DeserializeUint();

	long DeserializeLong();

	String DeserializeString(int length);

	boolean DeserializeSkip(int length);

	boolean DestroyDeserializer();
}
