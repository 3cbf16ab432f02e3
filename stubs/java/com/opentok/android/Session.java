/*
 * Stand-in of the video service's session (its SDK needs Android native libraries). A session
 * connects at once; the sessions of one session id in this process see each other's connections
 * and published streams. Listener calls are posted to the main thread.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    private static final Map<String, List<Session>> connected = new HashMap<>();

    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and API key are ignored in this stub, which reaches no service; the SDK
         * needs both.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * The flag is ignored in this stub; the SDK uses it for connections under an IP whitelist.
         */
        public Builder setIpWhitelist(boolean ipWhitelist) {
            return this;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * The token is not checked here, so any token connects at once, whereas the SDK sends it to
     * the service and reports a failed connection through onError.
     */
    public void connect(String token) {
        synchronized (connected) {
            if (connection != null) {
                return;
            }
            connection = new Connection();
            List<Session> peers = connected.computeIfAbsent(sessionId, id -> new ArrayList<>());
            post(() -> {
                if (sessionListener != null) sessionListener.onConnected(this);
            });
            for (Session peer : peers) {
                peer.connectionCreated(connection);
                connectionCreated(peer.connection);
                for (PublisherKit publisher : peer.publishers) {
                    streamReceived(publisher.getStream());
                }
            }
            peers.add(this);
        }
    }

    public void disconnect() {
        synchronized (connected) {
            if (connection == null) {
                return;
            }
            for (PublisherKit publisher : new ArrayList<>(publishers)) {
                unpublish(publisher);
            }
            for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
                unsubscribe(subscriber);
            }
            List<Session> peers = connected.get(sessionId);
            peers.remove(this);
            if (peers.isEmpty()) {
                connected.remove(sessionId);
            }
            for (Session peer : peers) {
                peer.connectionDestroyed(connection);
            }
            connection = null;
            post(() -> {
                if (sessionListener != null) sessionListener.onDisconnected(this);
            });
        }
    }

    public void publish(PublisherKit publisher) {
        synchronized (connected) {
            if (connection == null || publishers.contains(publisher)) {
                return;
            }
            Stream stream = new Stream(publisher.getName(), connection);
            publishers.add(publisher);
            publisher.startPublishing(stream);
            for (Session peer : connected.get(sessionId)) {
                if (peer != this) peer.streamReceived(stream);
            }
        }
    }

    public void unpublish(PublisherKit publisher) {
        synchronized (connected) {
            if (!publishers.remove(publisher)) {
                return;
            }
            Stream stream = publisher.getStream();
            publisher.stopPublishing();
            for (Session peer : connected.get(sessionId)) {
                if (peer != this) peer.streamDropped(stream);
            }
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        synchronized (connected) {
            PublisherKit publisher = findPublisher(subscriber.getStream());
            if (connection == null || publisher == null) {
                return;
            }
            if (!subscribers.contains(subscriber)) {
                subscribers.add(subscriber);
            }
            publisher.addSubscriber(subscriber, connection);
            subscriber.connected();
        }
    }

    public void unsubscribe(SubscriberKit subscriber) {
        synchronized (connected) {
            if (!subscribers.remove(subscriber)) {
                return;
            }
            PublisherKit publisher = findPublisher(subscriber.getStream());
            if (publisher != null) {
                publisher.removeSubscriber(subscriber);
            }
            subscriber.disconnected();
        }
    }

    private PublisherKit findPublisher(Stream stream) {
        List<Session> peers = connected.get(sessionId);
        if (peers != null) {
            for (Session peer : peers) {
                for (PublisherKit publisher : peer.publishers) {
                    if (publisher.getStream() == stream) return publisher;
                }
            }
        }
        return null;
    }

    private void streamReceived(Stream stream) {
        post(() -> {
            if (sessionListener != null) sessionListener.onStreamReceived(this, stream);
        });
    }

    private void streamDropped(Stream stream) {
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.getStream() == stream) {
                subscribers.remove(subscriber);
                subscriber.disconnected();
            }
        }
        post(() -> {
            if (sessionListener != null) sessionListener.onStreamDropped(this, stream);
        });
    }

    private void connectionCreated(Connection other) {
        post(() -> {
            if (connectionListener != null) connectionListener.onConnectionCreated(this, other);
        });
    }

    private void connectionDestroyed(Connection other) {
        post(() -> {
            if (connectionListener != null) connectionListener.onConnectionDestroyed(this, other);
        });
    }
}
