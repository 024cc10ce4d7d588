/*
 * Mutable holder for session and call flags, counters and ids; it has no logic beyond simple
 * checks. isActive ORs the session-level flags, and isBusy ORs the call-progress flags. reset
 * clears the session group and initialized back to their start values.
 */
package app.data;

public class SessionState {
    public boolean sessionConnected = false;
    public boolean callDataSent = false;
    public boolean avActive = false;
    public boolean audioAvActive = false;
    public boolean sessionActive = false;
    public boolean agentActive = false;
    public int stateId = 0;
    public long callDuration = 0;
    public long holdDuration = 0;
    public long lastDuration = 0;

    public SessionState () {
    }

    /**
     * True if any of the five session flags is set; callDataSent plays no part.
     */
    public boolean isActive () {
        return sessionActive || avActive || audioAvActive || sessionConnected || agentActive;
    }

    /**
     * holdDuration, lastDuration and the call fields declared after toString are left as they are;
     * of those later fields, only initialized is cleared here.
     */
    public void reset () {
        sessionConnected = false;
        callDataSent = false;
        avActive = false;
        audioAvActive = false;
        sessionActive = false;
        agentActive = false;
        stateId = 0;
        callDuration = 0;
        initialized = false;
    }

    /**
     * The short keys need care when reading logs: "cD" appears twice, first for callDataSent and
     * then for callDuration.
     */
    public String toString() {
        return "Ce{" +
                "sC=" + sessionConnected +
                ", cD=" + callDataSent +
                ", AV=" + avActive +
                ", AAV=" + audioAvActive +
                ", As=" + sessionActive +
                ", Ag=" + agentActive +
                ", id=" + stateId +
                ", cD=" + callDuration +
                ", HD=" + holdDuration +
                ", LD=" + lastDuration +
                '}';
    }
    public long activeUserId;
    public boolean busy;
    public boolean callPageShowing;
    public boolean callRequested;
    public boolean callStarted;
    public int callState;
    public int callStatus;
    public int callType;
    public boolean connecting;
    public long deviceId;
    public boolean dialing;
    public boolean enabled;
    public boolean fromFriends;
    public boolean inCall;
    public boolean incomingCall;
    public int incomingCallState;
    public boolean initialized;
    public boolean isCallee;
    public boolean isCaller;
    public boolean isCalling;
    public boolean isCellular;
    public boolean keepAlive;
    public int localAddrHigh;
    public int localAddrIdHigh;
    public int localAddrIdLow;
    public int localAddrLow;
    public int mActivityState;
    public int missedCallCount;
    public boolean needRefresh;
    public boolean needsRefresh;
    public boolean offHook;
    public boolean onHold;
    public long peerUserId;
    public boolean pending;
    public boolean pendingCall;
    public boolean pendingLock;
    public boolean pstnCalling;
    public boolean pushVoipEnabled;
    public boolean ringing;
    public boolean showIncomingCall;
    public long userId;
    public boolean voipCalling;
    /** A call is under way, ringing or being set up. */
    public boolean isBusy() {
        return inCall || isCalling || ringing || offHook || dialing || connecting || voipCalling || pstnCalling;
    }
    public boolean isInCall() {
        return inCall;
    }
    /**
     * Locked here means only that pendingLock is set.
     */
    public boolean isLocked() {
        return pendingLock;
    }
}
