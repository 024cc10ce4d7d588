package app.circle.groupmsg;

/**
 * A person recommended for, invited to or joining a group (circle): who recommended whom, the
 * group, and where the request stands (status). GroupRecommendDao keeps these rows.
 */
public class CircleMemberRecord {
    public static final int STATUS_RECOMMENDED = 0;
    public static final int STATUS_INVITED = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_REJECTED = 3;
    public static final int STATUS_JOINED = 4;
    public static final int STATUS_ADDED = 5;
    public static final int STATUS_IGNORED = 6;
    /** A member in the group, as sent again to the others. */
    public static final int STATUS_ACTIVE = 4;
    public static final int SYNC_PENDING = 1;
    /** The group shows the default icon. */
    public static final int DEFAULT_ICON_FLAG = 0;

    public int id;
    public int status;
    public int read;
    public int authorityId;

    // the group
    public long circleId;
    public long creatorId;
    public String intro;
    public int level;
    public String headPhoto;

    // the person
    public long userId;
    public String name;
    public long publicUserId;
    public int gender;
    public long photoId;
    public String addressCountry;
    public String addressState;
    public String addressCity;

    // who recommended or sent it
    public long recommenderId;
    public long recommenderJpushId;
    public String recommendTime;
    public String senderName;
}
