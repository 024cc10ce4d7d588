package app.core.common.constant;

/**
 * Broadcast actions of the app.
 */
public abstract class Actions {

    /** The result of a payment. */
    public static final String PAY_RESULT_ACTION = "ws.cysano.im.action.PAY_RESULT";
}
