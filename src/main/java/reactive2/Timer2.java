/*
 * Flowable that emits a single 0L after a delay on a Scheduler and then completes.
 * TimerSubscriber, an AtomicReference holding the scheduled Disposable, serves as both the
 * downstream Subscription and the timed task. cancel disposes that task; when the task runs, it
 * emits only if downstream has requested at least one item and otherwise signals
 * MissingBackpressureException.
 */
package reactive2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.disposable.Disposable;
import app.reactive.Subscriber;
import app.reactive.Subscription;
import disposables.DisposableHelper;
import disposables.EmptyDisposable;
import exceptions.MissingBackpressureException;
import reactive.Flowable;
import reactive.Scheduler;
import subscriptions.SubscriptionHelper;

public final class Timer2 extends Flowable {
    public final long delay;//延迟时间
    public final TimeUnit unit;//时间单位
    public final Scheduler scheduler;//调度器

    public Timer2(long delay,TimeUnit unit,Scheduler scheduler){
        this.delay = delay;
        this.unit = unit;
        this.scheduler = scheduler;
    }


    @Override
    public void subscribeActual(Subscriber subscriber) {
        final Timer2.TimerSubscriber ts = new Timer2.TimerSubscriber(subscriber);
        subscriber.onSubscribe(ts);
        // Downstream gets the Subscription before the timer is scheduled, so a cancel can arrive
        // before the Disposable is stored here.
        ts.setResource(scheduler.scheduleDirect(ts,delay,unit));
    }

    public static final class TimerSubscriber extends AtomicReference implements Subscription, Runnable{

        public final Subscriber downstream;
        public volatile boolean requested;

        public TimerSubscriber(Subscriber downstream){
            this.downstream = downstream;
        }
        @Override
        public void request(long n) {
            //如果请求的条数大于0,则标记为已请求
            if (SubscriptionHelper.validate(n)) requested = true;
        }

        public void setResource(Disposable resource){
            DisposableHelper.trySet(this,resource);
        }

        @Override
        public void cancel() {
            DisposableHelper.dispose(this);
        }

        @Override
        public void run() {
            //判断当前的disposable是否停止
            if (get() != DisposableHelper.DISPOSED){
                //没有被终止,检查是否被请求
                //如果被请求,则发送0并结束
                if (requested){
                    downstream.onNext(0L);
                    // After firing, the stored reference is replaced with EmptyDisposable in both
                    // branches, so it no longer holds the finished timer task.
                    lazySet(EmptyDisposable.INSTANCE);
                    downstream.onComplete();
                }else{
                    //没有被请求,发送错误
                    lazySet(EmptyDisposable.INSTANCE);
                    downstream.onError(new MissingBackpressureException("Can't deliver value due to lack of requests"));
                }
            }
        }
    }
}
