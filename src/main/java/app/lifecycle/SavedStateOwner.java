package app.lifecycle;

import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

/**
 * Owner that also exposes a SavedStateRegistry.
 */
public interface SavedStateOwner extends LifecycleOwner {

    /** Returns the saved-state registry. */
    SavedStateRegistry getSavedStateRegistry();
}
