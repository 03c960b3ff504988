/*
 * Runs every interceptor attached to a Postcard and reports one combined outcome to the caller's
 * callback. Each interceptor is created through InstanceProvider and given one CallbackWrapper
 * shared by all of them, backed by a CompletionLatch sized to the interceptor count. A continue
 * lowers the count by one. An interrupt stores the exception on the Postcard and drops the count
 * to zero. The caller's callback fires once the count reaches zero, and the loop does not wait for
 * a callback before dispatching the next interceptor.
 */
package com.uc.vadda.router.api.dispatch;

import com.uc.vadda.router.meta.RouteMeta;
import com.uc.vadda.router.api.Interceptor2;
import com.uc.vadda.router.api.InterceptorCallback;
import com.uc.vadda.router.api.model.InstanceProvider;
import com.uc.vadda.router.api.model.Postcard;
import com.uc.vadda.router.api.dispatch.handler.RouteHandler;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Route handler for chaining interceptors.
 */
public class ChainRouteHandler implements RouteHandler {

    @Override
    public void handle(Postcard postcard, InterceptorCallback callback) {
        Set<RouteMeta<Interceptor2>> metas = postcard.getInterceptorMetas();
        // With no metas the caller continues at once and no latch is created.
        if (metas != null && metas.size() > 0) {
            // one latch count per interceptor
            CompletionLatch latch = new CompletionLatch(metas.size());
            CallbackWrapper cbWrapper = new CallbackWrapper(latch, callback);
            // route and execute each interceptor
            for (RouteMeta meta : metas) {
                InstanceProvider<Interceptor2> instancer = new InstanceProvider<>(meta);
                Interceptor2 interceptor = instancer.getInstance();
                // An interceptor that cannot be instantiated counts as a continue, so it still
                // lowers the count and cannot hold up completion.
                if (interceptor == null) {
                    cbWrapper.onContinue(postcard);
                    continue;
                } else {
                    dispatchTo(interceptor, postcard, cbWrapper);
                }
                // Zero here means every interceptor continued or one interrupted; with three
                // interceptors where the first interrupts, the loop stops after one dispatch.
                if (latch.getCount() <= 0) {
                    // done!
                    break;
                }
            }
        } else {
            // no interceptor routed, continue
            callback.onContinue(postcard);
        }
    }

    private void dispatchTo(Interceptor2 interceptor, Postcard postcard, CallbackWrapper callback) {
        if (interceptor != null) {
            interceptor.process(postcard, callback);
        }
    }

    // a countdown latch used to synchronize between multiple interceptors
    private static class CompletionLatch extends CountDownLatch {
        public CompletionLatch(int count) {
            super(count);
        }

        /**
         * Lowers the count until it reaches zero, so a single interrupt completes the latch
         * however many continues are still outstanding.
         */
        public void releaseAll() {
            while (getCount() > 0) {
                countDown();
            }
        }
    }

    private static class CallbackWrapper implements InterceptorCallback {
        private CompletionLatch latch = null;
        private InterceptorCallback callback = null;

        public CallbackWrapper(CompletionLatch latch, InterceptorCallback callback) {
            this.latch = latch;
            this.callback = callback;
        }

        @Override
        public void onContinue(Postcard postcard) {
            latch.countDown();
            notifyIfDone(postcard);
        }

        @Override
        public void onInterrupt(Postcard postcard, Throwable exception) {
            postcard.setException(exception);
            latch.releaseAll();
            notifyIfDone(postcard);
        }

        private void notifyIfDone(Postcard postcard) {
            if (latch.getCount() <= 0) {
                // The Postcard carries the exception set by onInterrupt, which decides whether the
                // caller hears an interrupt or a continue.
                if (postcard.getException() != null) {
                    callback.onInterrupt(postcard, postcard.getException());
                } else {
                    callback.onContinue(postcard);
                }
            }
        }
    }
}
