package app.callforward;

public class CallMessageEncoder {
}
