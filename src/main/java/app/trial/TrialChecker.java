package app.trial;

public class TrialChecker {
    public static V_TrialChecker isFeatureTrialAllowed(Object... a) { return null; }
    public static class V_TrialChecker {}
}
