/*
 * Adapts a MutexImpl into a three-argument function for select, forwarding owner and clause to
 * selectLock.
 */
package app.sync;

import androidx.appcompat.app.y_2;

import n3.q_2;

public final class MutexSelectClause implements q_2 {
    public final MutexImpl mutex;

    public MutexSelectClause(MutexImpl mutex) {
        this.mutex = mutex;
    }

    @Override
    public final Object invoke(Object select, Object owner, Object clause) {
        MutexImpl mutex = this.mutex;
        y_2.a(select);
        // selectLock gets null in the position after the mutex.
        return MutexImpl.selectLock(mutex, null, owner, clause);
    }
}
