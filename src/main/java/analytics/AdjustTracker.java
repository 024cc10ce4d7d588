package analytics;

import ws.cysano.im.ui.KexinApp;

public class AdjustTracker {
    public static void init(KexinApp arg) { }
}
