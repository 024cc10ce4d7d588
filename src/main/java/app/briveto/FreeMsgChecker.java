package app.briveto;

import app.db2.ChatGroupTableOperation;
import app.util.DateUtil;

import ws.cysano.im.model.messages.ChatGroup;

/**
 * Counts the free texts a private-number chat sends per day. The count is kept with the chat
 * (its data5 column, vnSendTimeAndCount) as "day,count".
 */
public class FreeMsgChecker {
    public static final int FREE_PER_DAY = 5;

    public void updateSendTimeAndCount(int count, String day, ChatGroup group) {
        group.vnSendTimeAndCount = day + "," + count;
        ChatGroupTableOperation.updateStringField(null, group.id, group.vnSendTimeAndCount, "data5");
    }

    /** Whether one more free text may go out today; counts it when it may. */
    public boolean canSend(String sendTimeAndCount, ChatGroup group) {
        String today = DateUtil.today();
        String[] parts = sendTimeAndCount.split(",");
        int count = 0;
        if (parts.length == 2 && parts[0].equals(today)) {
            try {
                count = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                count = 0;
            }
        }
        if (count >= FREE_PER_DAY) {
            return false;
        }
        updateSendTimeAndCount(count + 1, today, group);
        return true;
    }
}
