package app.lifecycle;

import androidx.lifecycle.l_2;

/**
 * Owner that also exposes a SavedStateRegistry.
 */
public interface SavedStateOwner extends l_2 {

    /** Returns the saved-state registry. */
    SavedStateRegistry getSavedStateRegistry();
}
