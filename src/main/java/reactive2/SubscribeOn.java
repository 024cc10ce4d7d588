/*
 * Operator that subscribes to its upstream Flowable on a Scheduler worker instead of the calling
 * thread. subscribeActual hands the SubscribeOnSubscriber to downstream first and then schedules
 * it, and its run records the worker thread and subscribes to the source. Requests made before the
 * upstream Subscription arrives pile up in requested and are flushed in onSubscribe. Later
 * requests go straight upstream or, when scheduleRequests is set and the caller is not the worker
 * thread, are posted to the worker as Request tasks. Terminal signals and cancel dispose the
 * worker.
 */
package reactive2;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.reactive.Publisher;
import app.reactive.Subscriber;
import app.reactive.Subscription;
import backpressure.BackpressureHelper;
import reactive.Flowable;
import reactive.FlowableSubscriber;
import reactive.Scheduler;
import subscriptions.SubscriptionHelper;

public final class SubscribeOn extends SourceFlowable {

    public final Scheduler scheduler;
    public final boolean scheduleRequests;
    public SubscribeOn(Flowable source, Scheduler scheduler, boolean scheduleRequests) {
        super(source);
        this.scheduler = scheduler;
        this.scheduleRequests = scheduleRequests;
    }

    @Override
    public void subscribeActual(Subscriber subscriber) {
        Scheduler.Worker worker = scheduler.createWorker();
        final SubscribeOnSubscriber parent = new SubscribeOnSubscriber(subscriber, worker, source,scheduleRequests);
        // onSubscribe comes before scheduling, so downstream can request or cancel before upstream
        // exists.
        subscriber.onSubscribe(parent);
        worker.schedule(parent);
    }

    public static final class SubscribeOnSubscriber extends AtomicReference implements FlowableSubscriber,Subscription,Runnable{

        public final Subscriber downstream;
        public final Scheduler.Worker worker;

        public Publisher source;
        public final AtomicReference<Subscription> upstream;
        public final AtomicLong requested;
        public final boolean immediateRequest;

        public SubscribeOnSubscriber(Subscriber downstream,Scheduler.Worker worker,Publisher source,boolean immediateRequest){
            this.downstream = downstream;
            this.worker = worker;
            this.source = source;
            this.upstream = new AtomicReference<>();
            this.requested = new AtomicLong();
            // Stored inverted: scheduleRequests false means requests are always forwarded on the
            // calling thread.
            this.immediateRequest = !immediateRequest;
        }
        @Override
        public void onSubscribe(Subscription s) {
            if (SubscriptionHelper.setOnce(upstream,s)){
                // getAndSet(0) takes the pending amount once, so a racing request is not forwarded
                // twice.
                long r = requested.getAndSet(0L);
                if (r != 0){
                    dispatchRequest(r,s);
                }
            }
        }

        @Override
        public void onNext(Object t) {
            downstream.onNext(t);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
            worker.dispose();
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
            worker.dispose();
        }

        @Override
        public void request(long n) {
            if (SubscriptionHelper.validate(n)){
                Subscription s = upstream.get();
                if (s != null){
                    dispatchRequest(n, s);
                }else{
                    // Add, then look again: if onSubscribe set upstream between the first get and
                    // the add, it may already have drained requested, so the amount is picked up
                    // here instead of being stranded.
                    BackpressureHelper.add(requested,n);
                    s = upstream.get();
                    if (s!= null){
                        long r = requested.getAndSet(0L);
                        if (r != 0){
                            dispatchRequest(r,s);
                        }
                    }
                }
            }
        }

        public void dispatchRequest(long n,final Subscription s) {
            // get() holds the thread recorded in run, so requests already on the worker thread
            // skip another scheduling hop.
            if (immediateRequest || Thread.currentThread() == get()){
                s.request(n);
            }else{
                worker.schedule(new Request(s, n));
            }
        }

        @Override
        public void cancel() {
            SubscriptionHelper.cancel(upstream);
            worker.dispose();
        }

        @Override
        public void run() {
            lazySet(Thread.currentThread());
            Publisher src = source;
            // source is cleared before subscribing, so the reference is dropped after its single
            // use.
            source = null;
            src.subscribe(this);
        }

        public static final class Request implements Runnable{

            public final Subscription upstream;
            public final long amount;

            public Request(Subscription s,long amount){
                this.upstream = s;
                this.amount = amount;
            }

            @Override
            public void run() {
                upstream.request(amount);
            }
        }
    }
}
