package ws.cysano.im.JucoreAdp.ResponseTimeout;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the cookie and the tag that a command is sent with; its answer comes back with the
 * same pair, so a caller can tell its own answer from the others. Each call gives the next value.
 */
public class CmdCookieAndTag {
	private static final AtomicLong cmdCookie = new AtomicLong(1000L);
	private static final AtomicInteger cmdTag = new AtomicInteger(1000);

	public static long getIncCmdCookie() {
		return cmdCookie.incrementAndGet();
	}

	public static int getIncCmdTag() {
		return cmdTag.incrementAndGet();
	}
}
