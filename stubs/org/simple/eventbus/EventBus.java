// Stand-in for the simple event bus: register/unregister objects, post an event to each registered
// object's @Subscriber methods whose one parameter accepts it. Delivery is on the main thread:
// directly when posting from it, otherwise through a main-looper Handler.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private static final String TAG = "EventBus";
    private static EventBus defaultBus;

    private final List<Object> subscribers = new CopyOnWriteArrayList<Object>();
    private Handler mainHandler;

    public static synchronized EventBus getDefault() {
        if (defaultBus == null) {
            defaultBus = new EventBus();
        }
        return defaultBus;
    }

    public void register(Object subscriber) {
        if (subscriber != null && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(final Object event) {
        if (event == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            handler().post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    private synchronized Handler handler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private void deliver(Object event) {
        for (Object subscriber : subscribers) {
            for (Method m : subscriberMethods(subscriber.getClass(), event.getClass())) {
                // A subscriber unregistered by an earlier handler of this event gets no more calls.
                if (!subscribers.contains(subscriber)) {
                    break;
                }
                try {
                    m.invoke(subscriber, event);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "subscriber " + m + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "cannot call " + m, e);
                }
            }
        }
    }

    private static List<Method> subscriberMethods(Class<?> cls, Class<?> eventClass) {
        List<Method> found = new ArrayList<Method>();
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (m.isAnnotationPresent(Subscriber.class) && params.length == 1
                        && params[0].isAssignableFrom(eventClass)) {
                    m.setAccessible(true);
                    found.add(m);
                }
            }
        }
        return found;
    }
}
