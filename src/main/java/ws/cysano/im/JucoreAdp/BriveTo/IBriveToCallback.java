package ws.cysano.im.JucoreAdp.BriveTo;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;

/**
 * The answers of the private-number (BriveTo) commands, as Jucore hands them on.
 */
public interface IBriveToCallback {

	boolean OnTrialCallplanResponse(long cmdCookie, int command_tag, int errCode, String errReason, Vector<Callplan> plans);

	boolean OnTelviVexSettingResponse(long cmdCookie, int command_tag, int errCode, String errReason);

	boolean OnRebindPhoneNumToCallPlanResponse(long cmdCookie, int command_tag, int errCode, String errReason, int rebindToCallPlanId, int orderNumberErrCode, int orderNumberPayFlag, double orderNumberRewardTime, String orderNumberCouponId);

	boolean OnOrderTelviVexResponse(long cmdCookie, int command_tag, OrderTelviVexResult privatePhoneNum, int errCode, String errReason);

	boolean OnGetMyBalanceResponse(long cmdCookie, int command_tag, int errCode, String errReason, MyBalanceInfo balanceInfo);

	boolean OnGetTelviVexListResponse(long cmdCookie, int command_tag, PrivatePhoneList phoneList, int errCode, String errReason);

	boolean OnGetVirtualProductListResponse(long cmdCookie, int command_tag, int errCode, String errReason, GetVirtualProductResponse response);

	boolean OnRequestTelviVexResponse(long cmdCookie, int command_tag, Vector<PrivatePhoneInfoCanApply> phones, int errCode, String errReason, int freechance);

	boolean OnRequestSpecialNumberListResponse(long cmdCookie, int command_tag, Vector<PrivatePhoneInfoCanApply> phones, int errCode, String errReason, int freechance);

	boolean OnRequestNXXListResponse(long cmdCookie, int countryCode, int[] phones, int errCode, String errReason, int areaCode);

	boolean OnCheckNumberStatusResponse(long cmdCookie, int command_tag, int errCode, String errReason);

	boolean OnLockSelectedNumberResponse(long cmdCookie, int command_tag, int errCode, String errReason);

	boolean OnUdpPingConfirm(int id, int t1, int t2);

	boolean SetVirtuanNumberSMSKey(byte[] encryptKey);

	boolean OnResignCallRecordURLResponse(long cmdCookie, int command_id, int error_code, String error_reason, ResignCallRecordURLResponse resignCallRecordURLResponse);

	boolean OnGetSMSGatewayResponse(long cmdCookie, int command_tag, int errCode, String errReason, GetSMSGatewayResponse response);

	boolean OnApplyPSTNCallRequestResponse(long commandId,int commandTag,int errCode,String errReason,ApplyPSTNCallRequestResponse response);

	boolean OnOrderVoicemailResponse(long commandId,int commandTag,int errCode,String errReason,String ownPhoneNumber,double balance);
}
