package app.im.core.model.trial;

public class TrialManager {
    public static V_TrialManager getInstance(Object... a) { return null; }
    public static class V_TrialManager {}
}
