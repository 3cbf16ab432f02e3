/*
 * Manages one OpenTok video call: it builds and connects a Session when session info arrives,
 * publishes the local camera and mic once connected, and subscribes to each remote stream. It
 * keeps one Subscriber and one SubscriberRenderer per remote stream id, and the per-stream setters
 * switch that stream's video or audio on and off. Call order matters: publish() throws unless
 * onConnected has set the connected flag and HLGssVideoManager has a local participant. Each stats
 * value the capturer emits is combined with every remote renderer's last stats into one list
 * posted on callStatsLiveData. refreshView() tears all of this down.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.torvator.camera.yearclass.DeviceInfo;
import com.opentok.android.AudioDeviceManager;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.opentok.android.VideoUtils;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.GssStream;
import com.renvevex.lime.hlsdk.models.gss.GssStreamListener;
import com.renvevex.lime.hlsdk.models.gss.VideoFrameMonitor;
import com.renvevex.lime.hlsdk.models.gss.GssCallView;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsCollector;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot;
import com.renvevex.lime.hlsdk.models.gss.av.publishing.PublisherCapturer;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * Serves as the call's GssCallView and as listener for the session, its connections, the publisher
 * and every subscriber, so each OpenTok callback arrives on this one object.
 */
public class OpenTokSessionManager implements GssCallView, Session.SessionListener, Session.ConnectionListener, PublisherKit.PublisherListener, SubscriberKit.VideoListener, SubscriberKit.SubscriberListener {

    /**
     * Receives stream errors, new and dropped remote streams, the local stream id once published,
     * and first-frame notices.
     */
    private GssStreamListener callback;

    private Publisher publisher = null;
    private LocalVideoRenderer localRenderer;
    /**
     * Filled by subscribeToStream and emptied by onStreamDropped and cleanupAllSubscribers; the
     * per-stream setters look up here and do nothing for an id that is not present.
     */
    private Map<String, Subscriber> subscribers = new HashMap<>();    // streamId -> subscriber
    /**
     * One renderer is added per subscribed stream, and onStreamDropped removes entries by matching
     * stream id.
     */
    private List<SubscriberRenderer> remoteRenderers = new ArrayList<>();   // this points to the renderers held by the Subscribers

    private boolean localVideoOn;
    /**
     * Audio state applied when publish() builds the publisher; showCallStats sets it false and
     * onPause sets it true.
     */
    private boolean audioEnabled;

    /**
     * Passed to each new SubscriberRenderer, and pushed to existing ones by
     * applyRemoteVideoEnabled; assigning the public field directly does not update renderers that
     * already exist.
     */
    public boolean remoteVideoEnabled = true;

    /**
     * Stays null when the constructor finds no context.
     */
    private OpenTokConnector openTokConnector;
    /**
     * Built once in onSessionReady and set back to null in onDisconnected; while it is non-null,
     * onSessionReady will not build another.
     */
    private Session session;
    private VideoFrameMonitor frameListener;
    private final com.renvevex.lime.hlsdk.models.gss.av.publishing.PublisherCapturer capturer;
    private final com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsCollector statsCollector;
    /**
     * Set from the session info in onSessionReady and cleared in onDisconnected; getCallId maps
     * null to an empty string.
     */
    private String openTokSessionId;
    /**
     * True from onConnected until onDisconnected; it gates publish, startCall and hideLocalView
     * and is what isVideoActive reports.
     */
    private boolean connected;
    /**
     * Each posted list holds the publisher snapshot first, then one snapshot per remote renderer
     * in list order.
     */
    private MutableLiveData<List<com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot>> callStatsLiveData = new MutableLiveData<>();

    /**
     * Audio and local video start enabled, so the first publisher sends audio unless showCallStats
     * runs before publish().
     */
    public OpenTokSessionManager(GssStreamListener callback) {
        this.callback = callback;
        audioEnabled = true;
        localVideoOn = true;

        capturer = new PublisherCapturer();
        // observeForever and the setValue that publishCallStats later calls both require the main
        // thread, so the constructor and the capturer's stats updates have to run there.
        capturer.getStatsLive().observeForever(new Observer<com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot>() {
            @Override
            public void onChanged(CallStatsSnapshot callStatsSnapshot) {
                OpenTokSessionManager.refreshView(OpenTokSessionManager.this);
            }
        });
        statsCollector = new CallStatsCollector();
        // The connector gets the application context, not the manager's context; without any
        // context the error goes to the callback and no connector is made.
        final Context context = HLGssVideoManager.getInstance().getContext();
        if (context != null) {
            openTokConnector = new OpenTokConnector(context.getApplicationContext(), this);
        } else {
            callback.onStreamError("No context for OpenTok");
        }
    }

    private String describePublisherStats(PublisherKit.PublisherVideoStats stats) {
        return String.format("\nconnectionId:\t%s\n", stats.connectionId) +
                String.format("subscriberId:\t%s\n", stats.subscriberId) +
                String.format("startTime:\t%s\n", stats.startTime) +
                String.format("videoBytesSent:\t%s\n", stats.videoBytesSent) +
                String.format("videoPacketsLost:\t%s\n", stats.videoPacketsLost) +
                String.format("videoPacketsSent:\t%s\n", stats.videoPacketsSent)
        ;
    }

    /**
     * Builds the text passed to onStreamError; for example, a desc of "SessionListener.onError "
     * becomes "SessionListener.onError & Error: <message> & ErrorCode: <code>".
     */
    private void reportError(OpentokError exc, String desc) {
        desc = desc + "& Error: " + exc.getMessage();
        desc = desc + " & ErrorCode: " + exc.getErrorCode();
        callback.onStreamError(desc);
    }

    /**
     * subscribes to the passed in stream, creates a SubscriberRenderer for it and enlists it in various internal data structures
     */
    private void subscribeToStream(Stream stream) {
        // The renderer is created first so the Subscriber builder can route frames to it, and it
        // starts in the current remoteVideoEnabled state.
        SubscriberRenderer renderer = new SubscriberRenderer(stream.getStreamId(), statsCollector, remoteVideoEnabled);
        remoteRenderers.add(renderer);
        Subscriber subscriber = new Subscriber.Builder(HLGssVideoManager.getInstance().getContext(), stream).renderer(renderer).build();
        // Keyed by stream id, so a second stream with the same id would replace the earlier entry
        // in the map.
        subscribers.put(stream.getStreamId(), subscriber);
        subscriber.setSubscriberListener(this);
        subscriber.setVideoListener(this);
        subscriber.setVideoStatsListener(renderer);
        subscriber.setAudioStatsListener(renderer);
        Timber.d("subscribing to stream: " + stream.getStreamId() + " with name: " + stream.getName() + " on connection: " + stream.getConnection().getConnectionId());
        session.subscribe(subscriber);
        // After subscribing, both video and audio are switched off, so a new remote stream stays
        // silent and dark until setActiveStream or showMessage turns them on for its id.
        subscriber.setSubscribeToVideo(false);
        subscriber.setSubscribeToAudio(false);
    }

    /**
     * Detaches the stats and video listeners, drops the stream from the stats collector and
     * BufferManager, and destroys the subscriber. unsubscribe is false from onStreamDropped and
     * true from teardown, and it is skipped when there is no session. A null subscriber is
     * ignored.
     */
    private void cleanupSubscriber(Subscriber subscriber, boolean unsubscribe) {
        Timber.d("cleanupSubscriber");
        if (subscriber != null) {
            Timber.d("unsubscribing from: %s", subscriber.getStream().getStreamId());
            subscriber.setAudioStatsListener(null);
            subscriber.setVideoStatsListener(null);
            subscriber.setVideoListener(null);
            statsCollector.removeStream(subscriber.getStream().getStreamId());
            if (unsubscribe && session != null) session.unsubscribe(subscriber);
            BufferManager.getInstance().removeRemoteBuffer(subscriber.getStream().getStreamId());
            subscriber.destroy();
        }
    }

    private void cleanupAllSubscribers(boolean unsubscribe) {
        // Removal goes through the iterator because removing from the map inside a for-each loop
        // would throw ConcurrentModificationException.
        for (Iterator<Map.Entry<String, Subscriber>> iterator = subscribers.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Subscriber> entry = iterator.next();
            Subscriber subscriber = entry.getValue();
            cleanupSubscriber(subscriber, unsubscribe);
            iterator.remove();
        }
    }

    /**
     * Maps the three known SDK reason codes to readable text and returns any other code unchanged;
     * for example, "quality" becomes "video stream quality changed." while "foo" stays "foo". A
     * null reason would throw a NullPointerException in the string switch.
     */
    private String describeVideoEvent(final String event) {
        String desc = event;
        switch (desc) {
            case "publishVideo":
                desc = "publisher's video stream was stopped or started.";
                break;
            case "quality":
                desc = "video stream quality changed.";
                break;
            case "subscribeToVideo":
                desc = "subscriber subscribed or un-subscribed from stream's video.";
                break;
        }
        return desc;
    }

    /**
     * Used only in log lines; it falls back to "unknown" when there is no local participant.
     */
    private String getLocalParticipantName() {
        StateParticipant local = HLGssVideoManager.getInstance().getLocalParticipant();
        return local != null ? local.getName() : "unknown";
    }

    /**
     * Throws if it is called before onConnected or before the local participant exists. A second
     * call while a publisher exists returns without change.
     */
    private void publish() throws IllegalStateException {
        if (!connected || HLGssVideoManager.getInstance().getLocalParticipant() == null) {
            throw new IllegalStateException("OpenTok has to be connected and the local GSS participant has to be created before we publish");
        }
        if (publisher != null) {
            return;
        }
        final StateParticipant localParticipant = HLGssVideoManager.getInstance().getLocalParticipant();
        // The stream is named with the participant id, and onStreamReceived uses that name to skip
        // the local stream when the session reports it back.
        final String name = localParticipant.getParticipantId();
        localRenderer = new LocalVideoRenderer(HLGssVideoManager.getInstance().getContext());
        publisher = new Publisher.Builder(HLGssVideoManager.getInstance().getContext()).name(name).capturer(capturer).renderer(localRenderer).build();
        publisher.setPublisherListener(this);
        publisher.setPublishAudio(audioEnabled);
        // Video starts from the participant's camera flag, and audio starts from audioEnabled.
        publisher.setPublishVideo(localParticipant.isCameraOn());

        // if we already have a session, publish
        // otherwise publish will be invoked when the session connects
        if (session != null) {
            session.publish(publisher);
        }
    }

    /**
     * Resumes stats analysis and capture in all cases, but switches on video publishing only when
     * a publisher exists.
     */
    private void startVideo() {
        localVideoOn = true;
        statsCollector.startAnalysis();
        if (publisher != null) {
            publisher.setPublishVideo(true);
        }
        capturer.startCapture();
    }

    /**
     * The local renderer is hidden only inside the publisher check because publish() creates
     * localRenderer together with the publisher.
     */
    private void stopVideo() {
        localVideoOn = false;
        statsCollector.stopAnalysis();
        if (publisher != null) {
            publisher.setPublishVideo(false);
            localRenderer.setVisible(false);
        }
        capturer.stopCapture();
    }

    /**
     * Collects the latest publisher and remote snapshots into a new list each time, so observers
     * never share a list that is later changed.
     */
    private void publishCallStats() {
        final ArrayList<com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot> statsSnapshots = new ArrayList<>();
        statsSnapshots.add(capturer.getPublishStats());
        for (SubscriberRenderer renderer : remoteRenderers) {
            statsSnapshots.add(renderer.getLastStats());
        }
        callStatsLiveData.setValue(statsSnapshots);
    }

    private void applyRemoteVideoEnabled() {
        for (Map.Entry<String, Subscriber> entry : subscribers.entrySet()) {
            // The cast holds because subscribeToStream always builds each subscriber with a
            // SubscriberRenderer.
            SubscriberRenderer renderer = (SubscriberRenderer) entry.getValue().getRenderer();
            renderer.setRenderToSurface(remoteVideoEnabled);
        }
    }

    @Override
    public long getCallStartTime() {
        return statsCollector.getTotalBandwidth();
    }

    @Override
    public void setCallStartTime(long startTime) {

    }

    @Override
    public void setLayout(int layout) {
        // The layout value is handed to the capturer as its rotation.
        capturer.setRotation(layout);
    }

    @Override
    public void setRenderBuffer(BufferRing buffer) {
        if (capturer != null) {
            capturer.setRingBuffer(buffer);
        }
    }

    @Override
    public void setActiveStream(String sid) {
        // Switches on video for one remote stream; an unknown id is ignored.
        Subscriber subscriber = subscribers.get(sid);
        if (subscriber != null) subscriber.setSubscribeToVideo(true);
    }

    @Override
    public void showPlaceholder() {
        // Turns remote rendering off only on a change from on to off, then applies it to every
        // existing subscriber's renderer.
        if (remoteVideoEnabled) {
            remoteVideoEnabled = false;
            applyRemoteVideoEnabled();
        }
    }

    @Override
    public void showMessage(String sid) {
        // Switches on audio for one remote stream; an unknown id is ignored.
        Subscriber subscriber = subscribers.get(sid);
        if (subscriber != null) subscriber.setSubscribeToAudio(true);
    }

    @Override
    public void showParticipantPlaceholder(String sid) {
        // Switches off video for one remote stream while its audio stays as it was.
        Subscriber subscriber = subscribers.get(sid);
        if (subscriber != null) subscriber.setSubscribeToVideo(false);
    }

    @Override
    public void setPreferredResolution(String sid, int width, int height) {
        Subscriber subscriber = subscribers.get(sid);
        // Asks the SDK for the given frame size on one remote stream, for example 640 by 360.
        if (subscriber != null) subscriber.setPreferredResolution(new VideoUtils.Size(width, height));
    }

    @Override
    public void removeParticipant(String sid) {
        // Only stops receiving audio for the stream; the subscriber stays in the map, and video is
        // left unchanged.
        Subscriber subscriber = subscribers.get(sid);
        if (subscriber != null) subscriber.setSubscribeToAudio(false);
    }

    @Override
    public boolean isVideoActive() {
        // Reports the session connection state, not whether any video is flowing.
        return connected;
    }

    @Override
    public boolean isAudioActive() {
        // True when a publisher exists and is not sending audio, or when audioEnabled is false.
        // After showCallStats this returns true; after onPause with a publisher present, it
        // returns false.
        return (publisher != null && !publisher.getPublishAudio()) || !this.audioEnabled;
    }

    @Override
    public void release() {
        if (capturer != null) {
            // Asks the capturer to schedule a refresh.
            capturer.scheduleRefresh();
        }
    }

    @Override
    public Collection<GssStream> getStreams() {
        // Returns new ParticipantView objects on each call: remote streams first, in HashMap
        // order, then the local publisher last if it exists.
        final ArrayList<GssStream> gssStreams = new ArrayList<>();
        for (Subscriber subscriber : subscribers.values()) {
            gssStreams.add(new ParticipantView(subscriber));
        }
        if (publisher != null) {
            gssStreams.add(new ParticipantView(publisher));
        }
        return gssStreams;
    }

    /**
     * Static entry point that the anonymous stats observer in the constructor calls.
     */
    public static void refreshView(OpenTokSessionManager instance) {
        instance.publishCallStats();
    }

    @Override
    public void onSessionReady(GssSessionReadyInfo info) {
        Timber.d("connecting to OpenTok");


        // A null info is logged and ignored, leaving any existing session as it is.
        if (info == null) {
            Timber.w("failed to connect to OpenTok: GssSessionReadyInfo is null");
            return;
        }

        // The stored id is updated even when a session already exists and no new one is built.
        this.openTokSessionId = info.getOpenTokSessionId();

        if (session == null) {
            // The data-center key comes from shared preferences, and it defaults to the first key
            // of ENVIRONMENT_CONFIG's key set; that key then selects the OpenTok API key.
            String currentDataCenter = SharedPrefsUtil.Companion.readSharedSetting(
                    HLGssVideoManager.getInstance().getContext().getApplicationContext(),
                    "hl_data_center", Environment.ENVIRONMENT_CONFIG.keySet()
                            .toArray()[0].toString());
            try {
                session = new Session.Builder(
                        HLGssVideoManager.getInstance().getContext(),
                        Environment.ENVIRONMENT_CONFIG.get(
                                currentDataCenter).get("opentok_api_key"),
                        info.getOpenTokSessionId()
                ).setIpWhitelist(true).build();

                session.setSessionListener(this);
                session.setConnectionListener(this);

                // Connecting is asynchronous: onConnected or onError is called back later on the
                // registered listener.
                session.connect(info.getOpenTokToken());

                Timber.d("opentok session id: %s", session.getSessionId());
            } catch (Exception e) {
                // Any exception here is only logged, and the callback gets no error. If the
                // failure comes after build(), session stays set and later calls will not retry.
                Timber.e(e);
            }

        } else {
            Timber.d("we were already connected");
        }
    }

    @Override
    public void refreshView() {
        // Full teardown. It mutes audio, removes the publisher, stops capture and the frame
        // monitor, unsubscribes and destroys every subscriber, disconnects the session, and stops
        // the connector and stats sampling.
        Timber.d("andrsdk-218 shutDownOpenTok %s", AudioDeviceManager.getAudioDevice());
        showCallStats();
        try {
            if (publisher != null) {
                Timber.d("unpublishing");
                // Unpublishing happens only while a session reference is held; the publisher is
                // destroyed and cleared either way.
                if (session != null) session.unpublish(publisher);
                publisher.destroy();
                publisher = null;
            }
        } catch (Exception e) {
            Timber.e(e, "Error while shutting down OpenTok");
        }
        capturer.stopCapture();

        if (frameListener != null) {
            frameListener.stop();
            frameListener = null;
        }

        // cleanup subscribers
        cleanupAllSubscribers(true);

        // disconnect session
        if (session != null) {
            Timber.d("andrsdk-218 disconnecting from session");
            // The session reference itself is cleared later, when onDisconnected fires.
            session.disconnect();
        }

        // stop and remove connectors
        openTokConnector.stop();
        openTokConnector.detach();
        statsCollector.stopSampling();
    }

    @Override
    public void updateParticipant(StateParticipant p, String streamId) {
        for (SubscriberRenderer renderer : remoteRenderers) {
            // Only a renderer for this stream id that is currently drawing to its surface gets the
            // participant; TextUtils.equals also treats two null ids as equal.
            if (TextUtils.equals(renderer.getStreamId(), streamId) && renderer.isRenderToSurface()) {
                renderer.setParticipant(p);
            }
        }
    }

    @Override
    public void clearParticipants() {
        // Stops the local camera: the flag, stats analysis, video publishing and capture.
        Timber.d("andrsdk-147 disableVideo");
        stopVideo();
    }

    @Override
    public void onResume() {
        Timber.d("andrsdk-147 enableVideo");
        // Restarts video only when a publisher exists and is not already sending video; otherwise
        // nothing happens.
        if (publisher != null && !publisher.getPublishVideo()) {
            startVideo();
            localRenderer.setVisible(true);
        }
    }

    @Override
    public void onPause() {
        // Turns audio back on, reversing showCallStats, and applies it to the publisher when one
        // exists.
        audioEnabled = true;
        if (publisher != null) publisher.setPublishAudio(true);

    }

    @Override
    public String getCallId() {
        // Gives an empty string before session info arrives and after a disconnect.
        return openTokSessionId == null ? "" : openTokSessionId;
    }

    @Override
    public View getLocalView() {
        return publisher != null ? publisher.getView() : null;
    }

    @Override
    public LiveData<Boolean> getCallConnectedState() {
        // Delegates to the connector, so this needs the connector that the constructor creates
        // when it has a context.
        return openTokConnector.getConnectedState();
    }

    @Override
    public void hideLocalView() {
        // Publishes only after mic permission has been checked; publish() still throws if the
        // local participant is missing.
        if (connected && HLGssVideoManager.getInstance().isMicPermissionChecked()) {
            publish();
        }
    }

    @Override
    public LiveData<List<com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot>> getCallStatsLiveData() {
        return callStatsLiveData;
    }

    /**
     * Captures the stream id and view once, when it is built; a publisher whose stream does not
     * yet exist gets an empty id that is not updated later.
     */
    public static class ParticipantView implements GssStream {
        public final View view;
        public final String streamId;

        public ParticipantView(Publisher publisher) {
            Stream stream = publisher.getStream();
            this.streamId = stream != null ? stream.getStreamId() : "";
            this.view = publisher.getView();
        }

        public ParticipantView(Subscriber subscriber) {
            Stream stream = subscriber.getStream();
            this.streamId = stream != null ? stream.getStreamId() : "";
            this.view = subscriber.getView();
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public String getStreamId2() {
            // Returns the id captured at construction, which may be the empty string.
            return streamId;
        }
    }


    /*Session.SessionListener*/

    @Override
    public void onConnected(Session session) {
        Timber.d(">>>>>>> onConnected(Session) on: %s", this);

        // Set before the publish attempt, because publish() refuses to run unless connected is
        // true.
        connected = true;

        // Without mic permission checked yet, publishing waits for hideLocalView.
        if (HLGssVideoManager.getInstance().getLocalParticipant()
                != null && HLGssVideoManager.getInstance().isMicPermissionChecked()) {
            // Publishing waits for both the local participant and the mic-permission check;
            // otherwise hideLocalView or startCall publish later.
            publish();
        }

        String desc = "SessionListener.onConnected";
        desc = desc + " & NetworkType: " + Util.getNetworkType(HLGssVideoManager.getInstance().getContext());
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);

        // The connector is started and attached only after the session connects; onDisconnected
        // and refreshView stop and detach it.
        openTokConnector.start();
        openTokConnector.attach();
    }

    @Override
    public void onDisconnected(Session session) {
        Timber.d("onDisconnected(Session session) ");

        // Cleared first so that startCall and hideLocalView stop publishing once the session is
        // gone.
        this.connected = false;

        String desc = "SessionListener.onDisconnected";
        desc = desc + " & NetworkType: " + Util.getNetworkType(HLGssVideoManager.getInstance().getContext());
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);

        // stop and remove connectors
        openTokConnector.stop();
        openTokConnector.detach();

        // Detaching the listeners and clearing the session lets the next onSessionReady build a
        // fresh session instead of logging that one already exists.
        if (this.session != null) {
            this.session.setSessionListener(null);
            this.session.setConnectionListener(null);
            openTokSessionId = null;
            this.session = null;
        }
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Timber.v("onStreamReceived(Session, Stream): " + stream.getStreamId() + " myName: " + getLocalParticipantName() + " stream name: " + stream.getName());
        final StateParticipant local = HLGssVideoManager.getInstance().getLocalParticipant();
        // The session also reports the local stream; it is matched by name against the participant
        // id that publish() gave it, and skipped.
        if (local != null && Objects.equals(stream.getName(), local.getParticipantId())) {
             Timber.d("this is our old stream. forget it");
            return;
        }

        String desc = "SessionListener.onStreamReceived";
        desc = desc + " & NetworkType: " + Util.getNetworkType(HLGssVideoManager.getInstance().getContext());
        desc = desc + " & StreamId: " + stream.getStreamId();
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);

        // subscribe
        subscribeToStream(stream);
        // The callback gets a view of the subscriber that was just created; its video and audio
        // are still switched off.
        callback.onStreamReceived(new ParticipantView(subscribers.get(stream.getStreamId())));
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Timber.d("onStreamDropped: " + stream.getStreamId() + " myName: " + getLocalParticipantName());

        String desc = "SessionListener.onStreamDropped";
        desc = desc + " & NetworkType: " + Util.getNetworkType(HLGssVideoManager.getInstance().getContext());
        desc = desc + " & StreamId: " + stream.getStreamId();
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);

        // Removes every renderer with the dropped stream id through the iterator, so the list can
        // change during the loop.
        for (ListIterator<SubscriberRenderer> iterator = remoteRenderers.listIterator(); iterator.hasNext(); ) {
            SubscriberRenderer renderer = iterator.next();
            if (renderer.getStreamId().equals(stream.getStreamId())) {
                iterator.remove();
            }
        }

        // The map entry is always removed, but cleanup runs only when the stored subscriber's
        // stream equals the dropped stream. unsubscribe is false here because the stream has
        // already left the session.
        Subscriber subscriber = subscribers.remove(stream.getStreamId());
        if (subscriber != null && subscriber.getStream() != null && subscriber.getStream().equals(stream)) {
            cleanupSubscriber(subscriber, false);
        }

        // The callback is told about every dropped stream, including ones that were never
        // subscribed, such as the skipped local stream.
        callback.onStreamDropped(stream.getStreamId());
    }

    @Override
    public void onError(Session session, OpentokError exc) {
        Timber.e("Session exception: %s", exc.getMessage());
        // Session errors are only logged and forwarded; the session state is not changed.
        reportError(exc, "SessionListener.onError ");
    }


    /*Session.ConnectionListener*/

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        // Logs connection creation and sends a debug call-log event; no state changes here.
        Timber.v("onConnectionCreated(Session, Connection)%s", connection.getConnectionId());

        String desc = "ConnectionListener.onConnectionCreated";
        desc = desc + " & CreationTime: " + connection.getCreationTime();
        desc = desc + " & ConnectionId: " + connection.getConnectionId();
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        // Logs connection teardown only; any remote stream is handled separately in
        // onStreamDropped.
        Timber.d("onConnectionDestroyed");

        String desc = "ConnectionListener.onConnectionDestroyed";
        desc = desc + " & ConnectionId: " + connection.getConnectionId();
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);
    }


    /*PublisherKit.PublisherListener*/

    @Override
    public void onError(PublisherKit publisherKit, OpentokError exc) {
        Timber.e("Publisher exception: %s", exc.getMessage());
        String desc = "PublisherListener.onError";
        // The stream id is written as "null" when the publisher fails before its stream exists.
        desc = desc + " & StreamId: " + (publisherKit.getStream() == null ? "null" : publisherKit.getStream().getStreamId());
        reportError(exc, desc);
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Timber.v("onStreamCreated(PublisherKit, Stream) " + stream.getStreamId() + " myName: " + getLocalParticipantName() + " stream name: " + stream.getName());
        String desc = "PublisherListener.onStreamCreated";
        desc = desc + " & CreationTime: " + stream.getCreationTime();
        desc = desc + " & StreamId: " + stream.getStreamId();
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);

        // report some details about the phone
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, String.format("Cores: %s, maxfreq: %s, hardware profile set to: %s", DeviceInfo.getNumberOfCPUCores(), DeviceInfo.getCPUMaxFreqGHzString(), HLGssVideoManager.getInstance().getCurrentCallProfile()));

        // Runs once the local stream exists, and gives the callback the local stream id.
        callback.onStreamCreated(stream.getStreamId());
        // A new analyzer is tied to both the capturer and the collector each time a local stream
        // is created.
        statsCollector.setAnalyzer(new com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsAnalyzer(capturer, statsCollector));


        // Analysis starts only when video is being published, matching what startVideo and
        // stopVideo do later.
        if (publisher != null && publisher.getPublishVideo()) {
            statsCollector.startAnalysis();
        }
        capturer.setAutoAdjust(true);


        // The collector receives the publisher's video and audio stats from here on.
        publisherKit.setVideoStatsListener(statsCollector);
        publisherKit.setAudioStatsListener(this.statsCollector);
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Timber.v("onStreamDestroyed(PublisherKit, Stream) " + stream.getStreamId() + " myName: " + getLocalParticipantName());
        String desc = "PublisherListener.onStreamDestroyed";
        desc = desc + " & StreamId: " + stream.getStreamId();
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);

        // dont show publisher stats
        statsCollector.stopAnalysis();
    }

    /*SubscriberKit.SubscriberListener*/

    @Override
    public void onConnected(SubscriberKit subscriberKit) {

    }

    @Override
    public void onDisconnected(SubscriberKit subscriberKit) {

    }

    @Override
    public void onError(SubscriberKit subscriberKit, OpentokError exc) {
        Timber.e("onError subscriberKit: " + exc.getErrorCode() + " - " + exc.getMessage() + " -- " + exc.getErrorDomain() + "\n" + subscriberKit.getStream().getStreamId());
        Subscriber subscriber = subscribers.get(subscriberKit.getStream().getStreamId());
        // A connection timeout on a subscriber that is still in the map leads to listener
        // re-registration and a new subscribe on the same session; every other error, or a timeout
        // for an unknown stream, goes to onStreamError.
        if (exc.getErrorCode() == OpentokError.ErrorCode.ConnectionTimedOut && subscriber != null) {
            // re-subscribe to that stream
            ((Subscriber) subscriberKit).setSubscriberListener(this);
            ((Subscriber) subscriberKit).setVideoListener(this);
            session.subscribe(((Subscriber) subscriberKit));
        } else {
            String desc = "SubscriberListener.onError ";
            reportError(exc, desc);
        }
    }


    /*SubscriberKit.VideoListener*/

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        // Logs, tells the callback a first frame arrived for this subscriber, and stops the frame
        // monitor if one exists, without clearing its reference.
        Timber.v("onVideoDataReceived(SubscriberKit subscriberKit) %s", subscriberKit.getStream().getName());
        String desc = "VideoListener.onVideoDataReceived";
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);
        callback.onFirstFrameReceived();
        if (frameListener != null) {
            frameListener.stop();
        }
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        // Only logs the warning; no state changes.
        Timber.v("onVideoDisableWarning(SubscriberKit subscriberKit)");
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        // Only logs that the warning was lifted.
        Timber.v("onVideoDisableWarningLifted(SubscriberKit subscriberKit)");
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
        Timber.v("onVideoDisabled(SubscriberKit subscriberKit, String s)");

        // The reason code is translated by describeVideoEvent before it is logged.
        String reason = describeVideoEvent(s);
        String desc = "VideoListener.onVideoDataReceived";
        desc = desc + " & Reason: " + reason;
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
        Timber.v("onVideoEnabled(SubscriberKit subscriberKit, String s)");
        // Logs the readable reason for the re-enabled video; subscriptions and renderers stay
        // unchanged.
        String reason = describeVideoEvent(s);
        String desc = "VideoListener.onVideoDataReceived";
        desc = desc + " & Reason: " + reason;
        HLClient.getInstance()
                .getHLGaldrClient()
                .sendCallLogEvent(LogLevel.DEBUG, desc);
    }


    /**
     * Mutes the local mic by clearing audioEnabled and stopping publisher audio; refreshView also
     * calls it as its first teardown step.
     */
    @Override
    public void showCallStats() {
        audioEnabled = false;
        if (publisher != null) {
            publisher.setPublishAudio(false);
        }
    }

    /**
     * Publishes once connected with a local participant; unlike onConnected and hideLocalView, it
     * does not check mic permission.
     */
    @Override
    public void startCall() {
        if (connected && HLGssVideoManager.getInstance().getLocalParticipant() != null) {
            publish();
        }
    }

    /**
     * Turns remote rendering back on only if it was off, then applies it to every existing
     * subscriber.
     */
    @Override
    public void endCall() {
        if (!remoteVideoEnabled) {
            remoteVideoEnabled = true;
            applyRemoteVideoEnabled();
        }
    }

}
