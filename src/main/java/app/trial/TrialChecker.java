package app.trial;

import app.telvivex.gift.GiftTrialManager;

/**
 * Whether the free number trial may be offered: it is, when the server has switched on either of
 * the automatic trials (random or selected number). It grants nothing; the trial still goes
 * through the server.
 */
public abstract class TrialChecker {
    public static boolean isFeatureTrialAllowed() {
        GiftTrialManager manager = GiftTrialManager.getInstance();
        return manager.isRandomAutoTrialEnabled() || manager.isSelectedAutoTrialEnabled();
    }
}
