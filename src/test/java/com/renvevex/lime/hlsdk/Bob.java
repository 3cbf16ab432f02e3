package com.renvevex.lime.hlsdk;

import android.content.Context;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.renvevex.libballyhooj.Ballyhoo;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;

import standin.GssStandin;

/**
 * Bob's own side of the call that {@link CallUnderWay#join} lets him into: his device's GssClient
 * on that participant, to fetch what was uploaded, and his video session, which subscribes to the
 * streams of the call and notes the size of the last frame it got.
 */
public class Bob {
    public volatile String sees = "";
    public GssClient gss;
    /** His participant's access token, the first argument of his calls. */
    public String token;
    private Session video;

    public void connect(GssStandin standin, GssStandin.Session session) throws Exception {
        gss = new GssClient(new ConnectionConfiguration("localhost", standin.getPort(), true, Ballyhoo.PROTOCOL,
                Ballyhoo.GSS_API_VERSION, "api-key"));
        gss.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GssClientDelegate.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null));
        token = ((Access) await(gss.authenticate(session.token, "user-token", "device-Bob"))).getToken();
    }

    public InputStream resource(String resourceId) throws Exception {
        return (InputStream) await(gss.getResource(token, resourceId));
    }

    public void watch(Context context, String openTokSessionId) {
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
                session.subscribe(new Subscriber.Builder(context, stream).renderer(new FrameSize()).build());
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
            }

            @Override
            public void onError(Session session, OpentokError error) {
            }
        });
        video.connect("bob");
    }

    public void leave() {
        if (gss != null) {
            gss.stop();
        }
        if (video != null) {
            video.disconnect();
        }
    }

    public static Object await(Deferred deferred) throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        deferred.addBlocks(value -> outcome.complete(value), error -> outcome.complete(error));
        CallUnderWay.await(outcome::isDone, "the reply");
        return outcome.get();
    }

    private class FrameSize extends BaseVideoRenderer {
        @Override
        public void onFrame(Frame frame) {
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
