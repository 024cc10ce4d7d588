package app.core.base.ui.feature.advanced.state;

public class AdvancedState {
    public static boolean isActivated() { return false; }
}
