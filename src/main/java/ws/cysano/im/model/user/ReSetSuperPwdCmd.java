/*
 * Serializable command bundling what a super-password reset sends: the user id, request JSON, old
 * and new password tokens, secure cookie, question answers, GPS hint and coordinates, and the old
 * and new doubleMd5 super-password values.
 */
package ws.cysano.im.model.user;

import java.io.Serializable;

public class ReSetSuperPwdCmd implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized commands readable while the fields stay
     * compatible.
     */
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

    public String oldDoubleMd5Superpassword;

    public String newDoubleMd5Superpassword;

    /**
     * Copies each argument into the field of the same name with no checks, so null strings are
     * kept as null; the argument order must match the call sites.
     */
    public ReSetSuperPwdCmd(long userId, String json, String oldPasswordToken, String gpsHint,
            String secureCookie, String passwordToken, String secureQAs, String latitude,
            String longitude,
            String oldDoubleMd5Superpassword, String newDoubleMd5Superpassword) {
        this.userId = userId;
        this.json = json;
        this.oldPasswordToken = oldPasswordToken;
        this.gpsHint = gpsHint;
        this.secureCookie = secureCookie;
        this.passwordToken = passwordToken;
        this.secureQAs = secureQAs;
        this.latitude = latitude;
        this.longitude = longitude;
        this.oldDoubleMd5Superpassword = oldDoubleMd5Superpassword;
        this.newDoubleMd5Superpassword = newDoubleMd5Superpassword;
    }
}
