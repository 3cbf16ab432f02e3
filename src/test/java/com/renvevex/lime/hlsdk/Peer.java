package com.renvevex.lime.hlsdk;

import static com.renvevex.lime.hlsdk.CallUnderWay.await;
import static com.renvevex.lime.hlsdk.CallUnderWay.result;

import android.content.Context;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.StateOperation;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GssStandin;

/**
 * Another participant's device: a GssClient of its own, whose delegate's calls are kept (method
 * name, then args), and a video session that subscribes to the streams of the call.
 */
public class Peer {
    private static final Integer[] SCHEMAS = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    /** Each frame that the video session got: its width, its height and the first byte of its Y plane. */
    public final List<int[]> frames = new CopyOnWriteArrayList<>();
    /** The size of the last frame, as "640x480". */
    public volatile String sees = "";
    public GssClient client;
    public Access access;
    private Session video;

    /** Authenticates as the participant of that device: the one in the session already, if there is one. */
    public Peer connect(GssStandin gss, GssStandin.Session session, String deviceId) throws Exception {
        client = new GssClient(new ConnectionConfiguration("localhost", gss.getPort(), true, Ballyhoo.PROTOCOL,
                Ballyhoo.GSS_API_VERSION, "api-key"));
        client.setGssClientDelegate(recorder(GssClientDelegate.class, events));
        access = (Access) result(client.authenticate(session.token, "user-token", deviceId));
        return this;
    }

    /** A delegate of that type that keeps each call made to it (method name, then args) in calls. */
    public static <T> T recorder(Class<T> type, List<Object[]> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(new Object[] {method.getName(), args});
            Class<?> returned = method.getReturnType();
            return returned == boolean.class || returned == Object.class ? Boolean.TRUE : null;
        }));
    }

    public Peer join(String name) throws Exception {
        result(client.join(token(), name, SCHEMAS, "", new HashMap<>(), "", "", ""));
        return this;
    }

    public String id() {
        return access.getParticipantId();
    }

    public String token() {
        return access.getToken();
    }

    public Object update(String path, StateOperation operation, Object... args) throws Exception {
        return result(client.updateState(token(), new GssStateCommand(path, operation, List.of(args))));
    }

    public InputStream resource(String resourceId) throws Exception {
        return (InputStream) result(client.getResource(token(), resourceId));
    }

    /** Waits for the delegate's next call of that name and takes it: its arguments. */
    public Object[] next(String name) throws Exception {
        Object[][] found = new Object[1][];
        await(() -> {
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    events.remove(event);
                    found[0] = (Object[]) event[1];
                    return true;
                }
            }
            return false;
        }, name);
        return found[0];
    }

    /** The arguments of the first call of that name that the delegate was told, if any. */
    public Object[] told(String name) {
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                return (Object[]) event[1];
            }
        }
        return null;
    }

    /**
     * Waits until the delegate was told of a state change at that path (under it, for a path that
     * ends with /), alone or in a batch; the change's parameters.
     */
    public Object changed(String path) throws InterruptedException {
        Object[] parameters = new Object[1];
        await(() -> {
            for (Object[] event : events) {
                Object[] args = (Object[]) event[1];
                List<?> commands = event[0].equals("gssClientStateChanged") ? List.of(args[3])
                        : event[0].equals("gssClientStateBatchChanged") ? (List<?>) args[3] : List.of();
                for (Object command : commands) {
                    String changed = ((GssStateCommand) command).getPath();
                    if (changed.equals(path) || path.endsWith("/") && changed.startsWith(path)) {
                        parameters[0] = ((GssStateCommand) command).getParameters();
                        return true;
                    }
                }
            }
            return false;
        }, "a change of " + path);
        return parameters[0];
    }

    public Peer watch(Context context, String openTokSessionId) {
        video = new Session.Builder(context, "api-key", openTokSessionId).build();
        video.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
            }

            @Override
            public void onDisconnected(Session session) {
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                session.subscribe(new Subscriber.Builder(context, stream).renderer(new Frames()).build());
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
            }

            @Override
            public void onError(Session session, OpentokError error) {
            }
        });
        video.connect("peer");
        return this;
    }

    public void leave() {
        if (client != null) {
            client.stop();
        }
        if (video != null) {
            video.disconnect();
        }
    }

    private class Frames extends BaseVideoRenderer {
        @Override
        public void onFrame(Frame frame) {
            frames.add(new int[] {frame.getWidth(), frame.getHeight(), frame.getBuffer().get(0)});
            sees = frame.getWidth() + "x" + frame.getHeight();
        }

        @Override
        public void setStyle(String key, String value) {
        }

        @Override
        public void onVideoPropertiesChanged(boolean videoMirrored) {
        }

        @Override
        public View getView() {
            return null;
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }
    }
}
