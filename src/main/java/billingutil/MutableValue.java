package billingutil;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * A value the billing lifecycle hands to the screens that observe it; set from any thread. Each
 * value is an event for the screens observing when it comes: a screen that starts observing later
 * does not get it again (a new pay screen would open onto an earlier screen's error), and one
 * posted right after another does not replace it (a consume's success followed by a second
 * consume's failure).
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
    public void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    @Override
    public void setValue(T value) {
        sets++;
        super.setValue(value);
    }
}
