package intrinsics;

public class CoroutineSuspended {
    public static Object getMarker() { return null; }
}
