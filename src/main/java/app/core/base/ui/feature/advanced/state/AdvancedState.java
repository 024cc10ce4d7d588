package app.core.base.ui.feature.advanced.state;

import app.premium.FeatureGate;

/**
 * Whether the advanced (premium) version is in use, as the purchases on record say.
 */
public abstract class AdvancedState {

    public static boolean isActivated() {
        return FeatureGate.isPremiumInUse();
    }
}
