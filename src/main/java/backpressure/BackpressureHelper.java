package backpressure;

import java.util.concurrent.atomic.AtomicLong;

public class BackpressureHelper {
    public static void add(AtomicLong arg0, long arg1) { }
}
