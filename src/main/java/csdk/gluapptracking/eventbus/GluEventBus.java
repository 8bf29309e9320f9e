package csdk.gluapptracking.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process publish / subscribe bus. publish hands the event at once, on the publishing thread,
 * to every handler subscribed to the event's channel, the publisher's own included; an exception
 * from a handler reaches the publisher.
 */
public class GluEventBus {
    /** Owner token for subscriptions that belong to no other subscription. */
    public static final Object GLOBAL_TOKEN = new Object();
    /** The bus that the SDKs of the app share. */
    public static final GluEventBus SHARED = new GluEventBus(true);
    /** A bus that is not connected: subscriptions get a token but nothing is ever delivered. */
    public static final GluEventBus DISCONNECTED = new GluEventBus(false);

    private final boolean mConnected;
    private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<Subscription>();

    private GluEventBus(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Returns the subscription's token, which the handler receives with each event and which
     * unsubscribe takes.
     */
    public Object subscribe(Object ownerToken, String id, List<String> channels, IEventHandler handler) {
        Subscription subscription = new Subscription(id, new ArrayList<String>(channels), handler);
        if (mConnected) {
            mSubscriptions.add(subscription);
        }
        return subscription;
    }

    /**
     * An unknown or already removed token is ignored.
     */
    public void unsubscribe(Object token) {
        mSubscriptions.remove(token);
    }

    /**
     * token is the publisher's: GLOBAL_TOKEN or a live subscription's token. Events published with
     * a removed token are dropped.
     */
    public void publish(Object token, Event event) {
        if (token != GLOBAL_TOKEN && !mSubscriptions.contains(token)) {
            return;
        }
        // Read once: a handler may change the channel to pass the event on.
        String channel = event.channel;
        for (Subscription subscription : mSubscriptions) {
            if (subscription.channels.contains(channel) && mSubscriptions.contains(subscription)) {
                subscription.handler.handleEvent(this, subscription, subscription.id, event);
            }
        }
    }

    /**
     * Receives the events of the channels it is subscribed to, with its subscription's token and
     * id.
     */
    public interface IEventHandler {
        void handleEvent(GluEventBus bus, Object token, String id, Event event);
    }

    /**
     * An event on a channel. The channel may be changed by a handler that passes the event on.
     */
    public static class Event {
        public String channel;
        public final String action;
        /** Passed along untouched; no publisher here sets it. */
        public final Object tag;
        public final Map<String, Object> data;

        public Event(String channel, String action, Object tag, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.tag = tag;
            this.data = data;
        }
    }

    private static final class Subscription {
        final String id;
        final List<String> channels;
        final IEventHandler handler;

        Subscription(String id, List<String> channels, IEventHandler handler) {
            this.id = id;
            this.channels = channels;
            this.handler = handler;
        }
    }
}
