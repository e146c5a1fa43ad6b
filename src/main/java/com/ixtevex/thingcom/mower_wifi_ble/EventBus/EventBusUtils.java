/*
 * Static wrapper around one shared EventBus that all subscribers register with and all events are
 * posted through.
 */
package com.ixtevex.thingcom.mower_wifi_ble.EventBus;

import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {
    /**
     * Strict checks on subscriber methods, and subscriber exceptions are rethrown to the poster
     * rather than only logged.
     */
    private static final EventBus sEventBus =
            EventBus.builder().strictMethodVerification(true)
                    .throwSubscriberException(true)
                    .build();

    private EventBusUtils() {
    }

    /**
     * 订阅者向事件总线，注册自己的事件
     */
    public static void register(Object subscriber) {
        sEventBus.register(subscriber);
    }

    /**
     * 取消订阅
     */
    public static void unregister(Object subscriber) {
        sEventBus.unregister(subscriber);
    }

    /**
     * 向订阅者同步发送消息
     */
    public static void postSync(Object object) {
        sEventBus.post(object);
    }

    /**
     * 向订阅者异步发送消息，通过当前线程的Handler添加消息
     */
    public static void postAsync(final Object event) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a Looper thread, and delivery waits for that thread's queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                sEventBus.post(event);
            }
        });
    }

    public static void postSticky(final Object event) {
        // The bus keeps the last sticky event of each type for subscribers that register later.
        sEventBus.postSticky(event);
    }

    public static void cancle(final Object event) {
        sEventBus.cancelEventDelivery(event);
    }
}
