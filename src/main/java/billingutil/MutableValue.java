package billingutil;

import androidx.lifecycle.MutableLiveData;

/**
 * A value the billing lifecycle hands to the screens that observe it; set from any thread.
 */
public class MutableValue<T> extends MutableLiveData<T> {
}
