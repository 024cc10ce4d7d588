package jucore;

import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * The core service's handler of what the core library pushes (messages, receipts, group messages):
 * it is given the service's callback, then started.
 */
public interface ServiceHandler {

    void setServiceCallback(IJucoreServiceCallback callback);

    void start();
}
