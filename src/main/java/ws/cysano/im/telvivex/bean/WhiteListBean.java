package ws.cysano.im.telvivex.bean;

/**
 * A private number's call filter: whether intercepted calls are announced (tipIntercept, 0 or 1)
 * and whose calls get through (whiteList, 0 to 3).
 */
public class WhiteListBean {
    public int tipIntercept;
    public int whiteList;
}
