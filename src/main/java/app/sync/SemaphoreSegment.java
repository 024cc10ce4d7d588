/*
 * One segment of a semaphore's waiting queue, holding an atomic slot array whose length comes from
 * SemaphoreKt.segmentSize(); cancelling a slot marks it CANCELLED and then calls the base-class
 * t().
 */
package app.sync;

import a4.a0_2;
import a4.d0_2;

import e3.g_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SemaphoreSegment extends a0_2 {
    public final AtomicReferenceArray slots;

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public int r() {
        // Reports the slot count, the same value used to size the array.
        return SemaphoreKt.segmentSize();
    }

    @Override
    public void s(int index, Throwable cause, g_2 context) {
        // The slot at index is set to CANCELLED before t() runs; cause and context are not used.
        d0_2 cancelled = SemaphoreKt.getCANCELLED();
        this.getSlots().set(index, cancelled);
        this.t();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.c + ", hashCode=" + this.hashCode() + ']';
    }

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // Sized from the same value r() returns, so indexes below it are in range.
        this.slots = new AtomicReferenceArray(SemaphoreKt.segmentSize());
    }
}
