package app.profile;

import java.io.Serializable;

/**
 * A super password setup kept (serialized as "setSuperPasswordCmd") while its e-mail
 * confirmation is pending: the setup command's fields and the password's double MD5.
 */
public class SetSuperPasswordCmd implements Serializable {
    private static final long serialVersionUID = 1L;

    public long userId;
    public String json;
    public String gpsHint;
    public String secureCookie;
    public String passwordToken;
    public String secureQAs;
    public String latitude;
    public String longitude;
    public String password;

    public SetSuperPasswordCmd(String json, String gpsHint, String secureCookie, String passwordToken,
                               String secureQAs, String latitude, String longitude, String password) {
        this.json = json;
        this.gpsHint = gpsHint;
        this.secureCookie = secureCookie;
        this.passwordToken = passwordToken;
        this.secureQAs = secureQAs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.password = password;
    }
}
