package app.profile;

import java.io.Serializable;

/**
 * A super password reset kept (serialized as "reSetSuperPasswordCmd") while its e-mail
 * confirmation is pending: the command's fields, the account name whose text keys the main key
 * (keyBase), the new password's double MD5 and when it was made.
 */
public class SetSuperPasswordCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    public long userId;
    public String json;
    public String oldPasswordToken;
    public String gpsHint;
    public String secureCookie;
    public String passwordToken;
    public String secureQAs;
    public String latitude;
    public String longitude;
    public String keyBase;
    public String md5Password;
    public long timestamp;

    public SetSuperPasswordCommand(long userId, String json, String oldPasswordToken, String gpsHint, String secureCookie,
                                   String passwordToken, String secureQAs, String latitude, String longitude,
                                   String keyBase, String md5Password) {
        this.userId = userId;
        this.json = json;
        this.oldPasswordToken = oldPasswordToken;
        this.gpsHint = gpsHint;
        this.secureCookie = secureCookie;
        this.passwordToken = passwordToken;
        this.secureQAs = secureQAs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.keyBase = keyBase;
        this.md5Password = md5Password;
        this.timestamp = System.currentTimeMillis();
    }
}
