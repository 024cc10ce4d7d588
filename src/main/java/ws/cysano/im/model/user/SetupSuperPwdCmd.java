/*
 * Serializable command bundling what first-time super-password setup sends: request JSON, GPS hint
 * and coordinates, secure cookie, password token, question answers and the doubleMd5
 * super-password value.
 */
package ws.cysano.im.model.user;

import java.io.Serializable;

public class SetupSuperPwdCmd implements Serializable {
    private static final long serialVersionUID = 1L;

    public String json;

    public String gpsHint;

    public String secureCookie;

    public String passwordToken;

    public String secureQAs;

    public String latitude;

    public String longitude;

    public String doubleMd5Superpassword;

    /**
     * Copies each argument into its same-named field unchanged, with no validation, so nulls pass
     * through.
     */
    public SetupSuperPwdCmd(String json, String gpsHint, String secureCookie, String passwordToken,
            String secureQAs, String latitude, String longitude, String doubleMd5Superpassword) {
        this.json = json;
        this.gpsHint = gpsHint;
        this.secureCookie = secureCookie;
        this.passwordToken = passwordToken;
        this.secureQAs = secureQAs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.doubleMd5Superpassword = doubleMd5Superpassword;
    }
}
