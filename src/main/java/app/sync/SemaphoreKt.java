package app.sync;

public class SemaphoreKt {
    public static a4.d0_2 getTAKEN() { return null; }
    public static int segmentSize() { return 0; }
}
