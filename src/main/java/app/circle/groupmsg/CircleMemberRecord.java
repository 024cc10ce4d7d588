package app.circle.groupmsg;

public class CircleMemberRecord {
}
