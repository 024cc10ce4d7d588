package billingutil;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * A value the billing lifecycle hands to the screens that observe it; set from any thread. Each
 * value is an event for the screens observing when it comes: a screen that starts observing later
 * does not get it again (a new pay screen would open onto an earlier screen's error).
 */
public class MutableValue<T> extends MutableLiveData<T> {
    private int sets;

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        final int since = sets;
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T value) {
                if (sets > since) {
                    observer.onChanged(value);
                }
            }
        });
    }

    @Override
    public void setValue(T value) {
        sets++;
        super.setValue(value);
    }
}
