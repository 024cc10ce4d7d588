package ws.cysano.im.ui.chat.meta_model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A received text's meta names its sticker, and its burn time sets the message's lock level. */
@RunWith(RobolectricTestRunner.class)
public class MsgMetaTest {

    @Test
    public void theStickerNameAndTheBurnTimeAreReadFromTheMeta() {
        MsgMeta sticker = new MsgMeta("[\"3\",5,\"1001\",0,1,0,\"77\",\"1\",\"smile.gif\",0,60]".getBytes());
        assertEquals("smile.gif", sticker.stickerFileName);
        assertEquals(1001L, sticker.targetId);
        assertEquals(3, sticker.lockLevel);

        MsgMeta unknownTime = new MsgMeta("[\"0\",5,\"1001\",2,1,0,\"78\",\"1\",\"\",0,45]".getBytes());
        assertEquals(2, unknownTime.lockLevel);

        MsgMeta plain = new MsgMeta("[\"0\",5,\"1001\",0,1,0,\"79\"]".getBytes());
        assertEquals("", plain.stickerFileName);
        assertEquals(-2, MsgMeta.lockLevelFor(180, 0));
    }
}
