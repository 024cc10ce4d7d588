package app.util;

/**
 * You can wrap any non RuntimeException to a WrappedException in this way<br/>
 * <br/>
 * <code>
 * try {<br/>
 * &nbsp;&nbsp;throw new Exception(":P");<br/>
 * } catch (Exception ex) {<br/>
 * &nbsp;&nbsp;throw new WrappedException(ex);<br/>
 * }<br/>
 * </code>
 */
public class WrappedException extends RuntimeException {

    /**
     * The original throwable is kept as the cause, so its trace prints under "Caused by". Callers
     * need no throws clause.
     */
    public WrappedException(Throwable cause) {
        super(cause);
    }

}
