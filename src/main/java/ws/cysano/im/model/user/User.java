/*
 * Plain record for one local user row; id is the authority id that UserList matches on.
 */
package ws.cysano.im.model.user;

public class User {
    public int id;
    public String name;
    public String question;
    public String answer;
    public int photoId;
    public String password;
    public byte[] aesKey;
    public int parentId;
    public int isMainPassword;
    public String userType;
    public int kexinId;

    public String voicePassword;
}
