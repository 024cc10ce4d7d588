package ws.cysano.im.JucoreAdp.ResponseTimeout;

/**
 * One command that TimeoutManager waits on: its kind, when it was sent, how long to wait, and the
 * cookie and tag its answer carries.
 */
public class TimeoutItem {
	public int timeoutType;
	public long timeStamp;
	public int waitMilliSeconds;
	public long cmdCookie;
	public int commandTag;
}
