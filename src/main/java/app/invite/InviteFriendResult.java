/*
 * Holds one invite record and converts it to and from a 13-element JSON array in which positions,
 * not names, identify the fields. fromJson fills fields through the setters in index order, and
 * toJson writes them through the getters. Because the getters replace null strings with "", a
 * record that had nulls comes back from a round trip with empty strings. The processed flag has a
 * setter but takes no part in either conversion.
 */
package app.invite;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

import app.util.Logger;
import app.util.StringHelper;

/**
 * Invite result bean, serialised as a positional JSON array (index 0–12).
 */
public class InviteFriendResult implements Serializable {

    /**
     * The fields from inviteCode to channel map to indices 0–6 in declaration order; after that,
     * sendTime is 7, expireTime 8, status 9, reward 10, shareUrl 11 and ext 12.
     */
    public String  inviteCode;
    public String  nickname;
    public String  friendEmail;
    public String  friendPhone;
    public String  friendAvatar;
    public String  friendRemark;
    public String  channel;
    public String  shareUrl;
    public long    sendTime;
    public long    expireTime;
    public long    reward;
    public int     status;
    public boolean processed;
    public String  ext;

    // -------------------------------------------------------------------------
    // Static factory — reads the fields from a JSON array
    // -------------------------------------------------------------------------

    public static InviteFriendResult fromJson(String jsonStr) {
        InviteFriendResult result = new InviteFriendResult();
        // Input that StringHelper.isEmpty accepts returns the new object untouched, with null
        // strings, zero numbers and processed false.
        if (StringHelper.isEmpty(jsonStr)) return result;
        try {
            Logger.info("InviteFriendResult", "getBeanFromJson:" + jsonStr);
            // Invalid JSON, a missing index or a value that cannot be coerced throws
            // JSONException, which is only printed; fields read before it keep their values. For
            // an 8-element array, indices 0–7 are set, getLong(8) throws, and expireTime, status,
            // reward, shareUrl and ext stay at their defaults.
            JSONArray array = new JSONArray(jsonStr);
            result.setInviteCode(array.getString(0));
            result.setNickname(array.getString(1));
            result.setFriendEmail(array.getString(2));
            result.setFriendPhone(array.getString(3));
            result.setFriendAvatar(array.getString(4));
            result.setFriendRemark(array.getString(5));
            result.setChannel(array.getString(6));
            result.setSendTime(array.getLong(7));
            result.setExpireTime(array.getLong(8));
            result.setStatus(array.getInt(9));
            result.setReward(array.getLong(10));
            result.setShareUrl(array.getString(11));
            result.setExt(array.getString(12));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Serialisation — writes fields as a JSON array
    // -------------------------------------------------------------------------

    public String toJson() {
        // Indices are written in ascending order, so the array ends with exactly 13 entries, and
        // since the getters return "" for null strings, no string slot is written as JSON null. If
        // a JSONException occurs, the partly filled array is still returned.
        JSONArray array = new JSONArray();
        try {
            array.put(0,  getInviteCode());
            array.put(1,  getNickname());
            array.put(2,  getFriendEmail());
            array.put(3,  getFriendPhone());
            array.put(4,  getFriendAvatar());
            array.put(5,  getFriendRemark());
            array.put(6,  getChannel());
            array.put(7,  getSendTime());
            array.put(8,  getExpireTime());
            array.put(9,  getStatus());
            array.put(10, getReward());
            array.put(11, getShareUrl());
            array.put(12, getExt());
            Logger.info("InviteFriendResult", "-------------------------jsonArray:" + array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    // -------------------------------------------------------------------------
    // Getters — return "" for null strings
    // -------------------------------------------------------------------------

    public String getChannel()      { return channel     != null ? channel     : ""; }
    /**
     * String getters turn null into "", which toJson relies on to emit a string in every slot;
     * numeric getters return the raw field.
     */
    public String getNickname()     { return nickname    != null ? nickname    : ""; }
    public int    getStatus()       { return status; }
    public String getFriendEmail()  { return friendEmail != null ? friendEmail : ""; }
    public long   getReward()       { return reward; }
    public String getFriendAvatar() { return friendAvatar != null ? friendAvatar : ""; }
    public String getInviteCode()   { return inviteCode  != null ? inviteCode  : ""; }
    public String getShareUrl()     { return shareUrl    != null ? shareUrl    : ""; }
    public long   getSendTime()     { return sendTime; }
    public String getExt()          { return ext         != null ? ext         : ""; }
    public String getFriendRemark() { return friendRemark != null ? friendRemark : ""; }
    public String getFriendPhone()  { return friendPhone != null ? friendPhone : ""; }
    public long   getExpireTime()   { return expireTime; }

    // -------------------------------------------------------------------------
    // Setters
    // -------------------------------------------------------------------------

    public void setChannel(String channel)         { this.channel     = channel; }
    /**
     * Setters store values as given, including null; only the getters substitute "".
     */
    public void setNickname(String nickname)        { this.nickname    = nickname; }
    public void setStatus(int status)               { this.status      = status; }
    public void setFriendEmail(String friendEmail)  { this.friendEmail = friendEmail; }
    public void setReward(long reward)              { this.reward      = reward; }
    public void setFriendAvatar(String friendAvatar){ this.friendAvatar= friendAvatar; }
    public void setInviteCode(String inviteCode)    { this.inviteCode  = inviteCode; }
    public void setShareUrl(String shareUrl)        { this.shareUrl    = shareUrl; }
    public void setSendTime(long sendTime)          { this.sendTime    = sendTime; }
    public void setExt(String ext)                  { this.ext         = ext; }
    public void setFriendRemark(String friendRemark){ this.friendRemark= friendRemark; }
    public void setFriendPhone(String friendPhone)  { this.friendPhone = friendPhone; }
    public void setExpireTime(long expireTime)      { this.expireTime  = expireTime; }
    public void setProcessed(boolean processed)     { this.processed   = processed; }
}
