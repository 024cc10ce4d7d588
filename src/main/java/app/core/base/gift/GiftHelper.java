package app.core.base.gift;

import android.content.Context;

import app.core.base.dao.GiftDao;

/**
 * Records a gift paid for a friend.
 */
public abstract class GiftHelper {

    public static void sendGift(int state, String productId, String receiverUserId, Context context) {
        GiftDao.saveGiftRecord(state, productId, receiverUserId, context);
    }
}
