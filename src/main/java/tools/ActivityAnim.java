package tools;

public class ActivityAnim {
    public static void setTransition(int arg0, int arg1) { }
}
