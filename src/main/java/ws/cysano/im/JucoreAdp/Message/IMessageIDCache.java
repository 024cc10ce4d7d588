package ws.cysano.im.JucoreAdp.Message;

/**
 * The ids already handed out, so that MessageInstance.AllocMessageID never repeats one.
 */
public interface IMessageIDCache {

	boolean contains(long msgId);

	void addToCache(long msgId);
}
