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
     * True if any of the five activity flags is set. callDataSent and the durations don't count.
     */
    public boolean isActive () {
        return sessionActive || avActive || audioAvActive || sessionConnected || agentActive;
    }

    /**
     * holdDuration and lastDuration are left unchanged, so they survive a reset.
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
    }

    /**
     * The key "cD" appears twice: first callDataSent, then callDuration.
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
}
