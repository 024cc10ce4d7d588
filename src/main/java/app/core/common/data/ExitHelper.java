package app.core.common.data;

import app.core2.ActivityFinisher;

/**
 * Closes the activities of ActivityFinisher when the app exits.
 */
public class ExitHelper {

    private static final ExitHelper INSTANCE = new ExitHelper();

    public static ExitHelper getInstance() {
        return INSTANCE;
    }

    public void exit() {
        ActivityFinisher.getInstance().finishAll();
    }
}
