package app.core.common.data;

import app.core2.ActivityStack;

/**
 * Closes the activities of ActivityStack when the app exits.
 */
public class ExitManager {

    private static final ExitManager INSTANCE = new ExitManager();

    public static ExitManager getInstance() {
        return INSTANCE;
    }

    public void exit() {
        ActivityStack.getInstance().finishAll();
    }
}
