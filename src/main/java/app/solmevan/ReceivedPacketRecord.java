/*
 * Holds one request's tag together with its start tick and response-arrival tick.
 */
package app.solmevan;

import app.util.CMTracer;

public class ReceivedPacketRecord {

    public int requestTag;
    public int startTick;
    public int responseArrivalTick;

    @Override
    public String toString() {
        CMTracer.info("RecevieNetworkPackage", "requestTag = " + requestTag + " nStartTick = " + startTick + " nResponseArrivalTick = " + responseArrivalTick);
        return super.toString();
    }
}
