package ws.cysano.im.telvivex.bean;

import java.io.Serializable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexResult;

/**
 * The answer to a number order, as it is handed on in broadcasts and to the trial managers.
 */
public class OrderTelviVexResultBean implements Serializable {

    /** The order answer carries nothing that the receivers read, so this bean stays empty. */
    public OrderTelviVexResultBean fromResult(OrderTelviVexResult result) {
        return this;
    }
}
