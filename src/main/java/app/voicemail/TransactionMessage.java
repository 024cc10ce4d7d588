/*
 * Mutable message record with JSON helpers. toSimpleJson writes transactionId and objectID at top
 * level, and toJson nests objectID, time, both phone numbers and transactionId under "header"; the
 * parse methods fill objectId and transactionId back from such strings. JSON errors are printed,
 * and fields not yet reached keep their old values.
 */
package app.voicemail;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 传送消息，除了基础信息外的其他信息
 */
public class TransactionMessage {

    public String toPhoneNum;
    public int rowCount;
    /**
     * Serialized and parsed under the key "objectID", unlike transactionId, whose key matches its
     * field name.
     */
    public String objectId;//消息id
    public String fromPhoneNum;
    public int retryCount;
    public long timestamp;//时间戳
    public byte type;//类型
    /**
     * This string, not timestamp, is what toJson writes; the numeric fields appear in neither JSON
     * form.
     */
    public String time;
    public short priority;//消息优先级
    public long expireTime;//消息有效期
    public String transactionId;//消息传送ID
    public int status;
    public int count;

    public TransactionMessage() {
    }

    /**
     * 获取仅包含ObjectID和TransactionID的Json
     */
    public String toSimpleJson() {
        // Under org.json a null field puts no key, so an unset id is simply absent.
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("transactionId", transactionId);
            mJsonObject.put("objectID", objectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mJsonObject.toString();
    }

    /**
     * 生成带header的消息Json，出错时返回空字符串
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        JSONObject jsonTrans = new JSONObject();
        // Unlike toSimpleJson, a JSONException here yields "" rather than the partial object.
        try {
            jsonTrans.put("objectID", objectId);
            jsonTrans.put("time", time);
            jsonTrans.put("toPhoneNum", toPhoneNum);
            jsonTrans.put("fromPhoneNum", fromPhoneNum);
            jsonTrans.put("transactionId", transactionId);
            json.put("header", jsonTrans);

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return json.toString();
    }


    public String getToPhoneNum() {
        return toPhoneNum;
    }


    public int getRowCount() {
        return rowCount;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getFromPhoneNum() {
        return fromPhoneNum;
    }

    public int getRetryCount() {
        return retryCount;
    }


    /**
     * 获取消息ID
     */
    public void parseObjectId(String jsonValue) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonValue);
            // A missing key throws, leaving objectId unchanged.
            objectId = json.getString("objectID");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * 解析普通消息ID和同步消息传送ID
     */
    public void parseHeaderIds(String jsonValue) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonValue);
            objectId = json.getString("objectID");
            // If objectID is read but this key is missing, objectId is updated while transactionId
            // keeps its old value.
            transactionId = json.getString("transactionId");
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * 解析消息ID和传送ID
     */
    public void parseHeader(String jsonValue) {
        JSONObject json = null;
        JSONObject value = null;
        try {
            json = new JSONObject(jsonValue);
            value = (JSONObject) json.get("header");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // value stays null when the text is not valid JSON or has no header, and then neither
        // field changes.
        if (value != null) {
            try {
                objectId = value.getString("objectID");
            } catch (Exception e) {
                //值不是String时按long类型解析
                try {
                    // Each id is read on its own, so a failure on one does not block the other; if
                    // both reads fail the field is left as it was, and a long becomes its decimal
                    // text.
                    objectId = "" + value.getLong("objectID");
                } catch (Exception e1) {
                }
            }
            try {
                transactionId = value.getString("transactionId");
            } catch (Exception e) {
                //值不是String时按long类型解析
                try {
                    transactionId = "" + value.getLong("transactionId");
                } catch (Exception e1) {
                }
            }
        }
    }


    public void setToPhoneNum(String toPhoneNum) {
        this.toPhoneNum = toPhoneNum;
    }


    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public void setFromPhoneNum(String fromPhoneNum) {
        this.fromPhoneNum = fromPhoneNum;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }


    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
