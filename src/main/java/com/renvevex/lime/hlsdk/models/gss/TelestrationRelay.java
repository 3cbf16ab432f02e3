/*
 * Relays AR telestration between call participants over GSS direct streams and mirrors each
 * drawable into GSS shared state. A drawing side opens a pipe per drawable uid and writes
 * big-endian float records into it, which the GSS client sends as a direct stream tagged with a
 * purpose. The receiving side dispatches each incoming stream by purpose to a reader on a small
 * thread pool, which decodes fixed-size records and passes each one to per-drawable callbacks.
 * When videoManager reports the video as frozen, incoming image points are converted to world
 * points or a pose matrix and relayed back over a new pipe; otherwise they build drawables locally
 * and the matching create, append or update commands go to GSS. Three maps are shared across
 * threads (participant to stream id, and uid to outgoing and incoming streams), each accessed
 * under a lock on the map itself, and failed state commands are rolled back through
 * applyTelestrationStates.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.PointF;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.libballyhooj.utils.Utils;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestration;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Handles sending and receiving of telestration events
 */
public class TelestrationRelay {
    /**
     * Purpose names tag each direct stream and are matched exactly in onRelayData; the image
     * purposes carry 8-byte records of two big-endian floats, the curve and arrow world purposes
     * carry 12-byte records of three floats.
     */
    private static final String curveImagePurpose = "ar_curve_image_points";
    private static final String curveWorldPurpose = "ar_curve_world_points";

    private static final String arrowImagePurpose = "ar_arrow_image_points";
    private static final String arrowWorldPurpose = "ar_arrow_world_points";

    /**
     * The push pin image stream carries 8-byte image points like the other image streams, while
     * the pose purpose carries 64-byte records, each a 16-float matrix.
     */
    private static final String pushPinImagePurpose = "ar_push_pin_image_points";
    private static final String pushPinPosePurpose = "ar_push_pin_pose";

    /**
     * Supplies the GSS client and token for every stream call, the local role and participant, and
     * the frozen and availability flags that choose each path below.
     */
    private final HLGssVideoManager videoManager;
    /**
     * Maps participant id to the direct stream id joined for that participant; sendRelayStream
     * looks ids up here and findParticipantByStream searches it in reverse.
     */
    private Map<String, String> streamIds;
    /**
     * Keyed by drawable uid: the writing end of each outgoing pipe opened by openRelayPipeline,
     * where sendImagePoint, sendWorldPoint and the push pin matrix writer find it; closing an
     * entry ends that stream.
     */
    private Map<String, Closeable> outputStreams;
    /**
     * Keyed by drawable uid: the incoming stream each reader is consuming, kept so clearAll can
     * close them; a new reader for the same uid closes the previous stream through putStream.
     */
    private Map<String, Closeable> inputStreams;
    private ExecutorService executor;

    public TelestrationRelay(HLGssVideoManager videoManager) {
        this.videoManager = videoManager;
        streamIds = new HashMap<>();
        outputStreams = new HashMap<>();
        inputStreams = new HashMap<>();

        // One core thread, at most three, extra threads ending after 30 idle seconds, and a queue
        // of 8. ThreadPoolExecutor starts threads beyond the core one only when the queue is full,
        // so while one reader runs, later readers wait in the queue; with three threads busy and
        // eight waiting, execute throws RejectedExecutionException back to the caller of
        // onRelayData.
        executor = new ThreadPoolExecutor(1, 3, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    }

    /**
     * Join a direct stream from GSS and record it for the participant
     */
    private Deferred joinRelayStream(final String streamId, final String participantId) {
        Deferred deferred = videoManager.gssClient.joinDirectStream(videoManager.token, streamId);
        // The join is asynchronous; only on success is the id recorded, through leaveRelayStream,
        // which first leaves any stream already held for this participant. A failed join is logged
        // and leaves the mapping as it was.
        deferred.addBlocks(password -> leaveRelayStream(participantId, streamId, password),
                TelestrationRelay::logJoinFailure);
        return deferred;
    }

    private Deferred sendRelayStream(String participantId,
                                     String purpose, Object[] purposeData,
                                     InputStream input, Integer timeoutSeconds) {
        // For the drawing side this is the id recorded for the receiver; if no stream has been
        // joined for the participant, the lookup yields null and that is passed on as is.
        String streamId = getStreamId(participantId);
        Deferred deferred = videoManager.gssClient.sendDirectStream(streamId, purpose, purposeData, input, timeoutSeconds);
        return deferred;
    }

    /**
     * Each accessor holds the map's own monitor, the same lock that findParticipantByStream and
     * clearAll take.
     */
    private String getStreamId(String participantId) {
        synchronized (streamIds) {
            String streamId = streamIds.get(participantId);
            return streamId;
        }
    }

    /**
     * Returns the id it replaced, or null if the participant had none.
     */
    private String putStreamId(String participantId, String streamId) {
        synchronized (streamIds) {
            String oldStreamId = streamIds.put(participantId, streamId);
            return oldStreamId;
        }
    }

    /**
     * Returns the removed id, or null when the participant had none.
     */
    private String removeStreamId(String participantId) {
        synchronized (streamIds) {
            String streamId = streamIds.remove(participantId);
            return streamId;
        }
    }

    /**
     * Closes every stream and then empties the map, both under its lock so no stream can be added
     * between the two steps.
     */
    private void closeAllStreams(Map<String, Closeable> streams) {
        synchronized (streams) {
            for (Closeable output: streams.values()) {
                Utils.closeQuietly(output);
            }
            streams.clear();
        }
    }

    /**
     * Replacing a stream closes the one it displaces; for an outgoing pipe that ends the stream an
     * earlier openRelayPipeline started for the same uid.
     */
    private void putStream(Map<String, Closeable> streams, String uid, Closeable closeable) {
        synchronized (streams) {
            Closeable old = streams.get(uid);
            if (old != null) {
                Utils.closeQuietly(old);
            }

            streams.put(uid, closeable);
        }
    }

    private Closeable getStream(Map<String, Closeable> streams, String uid) {
        synchronized (streams) {
            Closeable old = streams.get(uid);
            return old;
        }
    }

    /**
     * Returns the removed stream without closing it; closeStream does the closing.
     */
    private Closeable removeStream(Map<String, Closeable> streams, String uid) {
        synchronized (streams) {
            Closeable old = streams.get(uid);
            streams.remove(uid);
            return old;
        }
    }

    /**
     * Closes incoming streams first, then outgoing pipes, then forgets all stream ids; no
     * leaveDirectStream call is made, so only local state is dropped.
     */
    public void clearAll() {
        closeAllStreams(inputStreams);
        closeAllStreams(outputStreams);
        synchronized (streamIds) {
            streamIds.clear();
        }
    }

    /**
     * Ends an outgoing relay: the pipe is removed from outputStreams and closed, which gives its
     * connected input end of stream. finishCurve, finishArrow and finishPushPin call this when an
     * image stream ends; a uid with no open pipe is ignored.
     */
    public void closeStream(String uid) {
        Closeable closeable = removeStream(outputStreams, uid);
        if (closeable != null) {
            Utils.closeQuietly(closeable);
        }
    }

    /**
     * Send the image points of touch events
     */
    public void sendImagePoint(String uid, PointF point) {
        // Drops the point silently when it is null or when no pipeline was opened for this uid by
        // startCurve, startArrow or startPushPin.
        if (point == null) {
            return;
        }

        OutputStream output = (OutputStream) getStream(outputStreams, uid);
        if (output == null) {
            return;
        }

        // Each record is 8 bytes: x then y as 4-byte big-endian floats, the layout readPointStream
        // decodes.
        ByteBuffer payload = ByteBuffer.allocate(8);
        payload.order(ByteOrder.BIG_ENDIAN);

        try {
            payload.putFloat(point.x);
            payload.putFloat(point.y);

            // After the two puts the position is 8 and nothing remains; rewinding to 0 makes
            // remaining() 8 so the whole record is written. A PipedOutputStream write can block
            // while the pipe buffer is full until the connected input is read.
            payload.position(0);
            output.write(payload.array(), payload.arrayOffset(), payload.remaining());
            output.flush();

            Timber.d("andrsdk-342 send image points: %s", point.toString());
        } catch (IOException e) {
            Timber.e(e, "Cannot write the image points");
            return;
        }
    }

    /**
     * Writes one world point as a 12-byte record, x, y and z as big-endian floats, on the pipeline
     * opened for uid; the relaying paths use it to send converted points to the participant whose
     * image stream they came from.
     */
    public void sendWorldPoint(String uid, WorldPoint point) {
        if (point == null) {
            return;
        }

        OutputStream output = (OutputStream) getStream(outputStreams, uid);
        if (output == null) {
            return;
        }

        ByteBuffer payload = ByteBuffer.allocate(12);
        payload.order(ByteOrder.BIG_ENDIAN);

        try {
            payload.putFloat(point.x);
            payload.putFloat(point.y);
            payload.putFloat(point.z);

            // Rewinds from position 12 so remaining() covers all three floats.
            payload.position(0);
            output.write(payload.array(), payload.arrayOffset(), payload.remaining());
            output.flush();
        } catch (IOException e) {
            Timber.e(e, "Cannot write the image points");
            return;
        }
    }

    /**
     *  Receiver keeps a map of participants and their stream id
     */
    public boolean onPeerJoined(String callId, String sessionId, String participantId, String streamId) {
        // True is returned at once whatever the join's outcome; the stream id is stored only after
        // the join succeeds.
        joinRelayStream(streamId, participantId);
        return true;
    }

    /**
     * Leaves the relay stream of a participant that is leaving
     */
    public boolean onPeerLeft(String callId, String sessionId, String participantId, String streamId) {
        // The local participant's own departure is not handled here and yields false.
        if (participantId.equals(this.videoManager.getLocalParticipant().getParticipantId())) {
            return false;
        }

        // The stream is left and its id forgotten before any new request, so requestRelay, which
        // skips participants that still have an id, will go ahead.
        videoManager.gssClient.leaveDirectStream(videoManager.token, streamId);
        removeStreamId(participantId);

        // Only a receiver re-requests, and only for a participant still listed with status
        // "active", compared ignoring case; maybeRequestRelay then checks the role and
        // availability again.
        if (videoManager.getLocalRoleType() == RoleType.RECEIVER) {
            StateParticipant participant = videoManager.getParticipantFromId(participantId);
            if (participant != null && participant.getStatus() != null &&
                    participant.getStatus().equalsIgnoreCase("active")) {
                maybeRequestRelay(participantId, false);
            }
        }

        return true;
    }

    /**
     * Send messages to GSS for telestration
     */
    public Deferred sendTelestrationCommands(final List<GssStateCommand> commandList) {
        // The commands are concatenated only to log them.
        String o = "";
        for (GssStateCommand command : commandList) {
            o += command.toString();
        }
        Timber.d(">>andrsdk-342 sendTelestrationMessages: %s", o);

        Deferred d;
        // More than one command goes as a single batch whose result is checked per command by
        // onSendResults; one goes through updateState; an empty list resolves at once with true,
        // so a Deferred is returned in every case.
        if (commandList.size() > 1) {
            d = videoManager.updateBatchState(commandList);
            d.addCallback(result -> onSendResults(commandList, result));
        } else if (commandList.size() == 1) {
            d = videoManager.updateState(commandList.get(0));
        } else {
            d = new Deferred();
            d.resolve(true);
        }

        // The errback is added in all three cases: any error rolls back every command in the list
        // through onSendError.
        d.addErrback(error -> onSendError(commandList, error));
        return d;
    }

    /**
     * The batch result is an array of Booleans, one per command in the same order; e.g. results
     * [true, false, true] for commands A, B, C collect only B, which applyTelestrationStates then
     * rolls back. The results array is returned unchanged as the callback's value.
     */
    private Object onSendResults(final List<GssStateCommand> commandList, Object result) throws Exception {
        ArrayList<GssStateCommand> failedCommands = new ArrayList<>(commandList.size());
        Object[] results = (Object[]) result;

        for (int i=0; i<results.length; ++i) {
            if ( !(Boolean) results[i]) {
                failedCommands.add(commandList.get(i));
            }
        }

        if (!failedCommands.isEmpty()) {
            Timber.e("andr-1708 failed command");
            applyTelestrationStates(failedCommands);
        }

        return results;
    }

    /**
     * Errback for a failed send. An INVALID_STATE_CHANGE error also posts a PhotoLockDeniedEvent
     * for telestration from the local participant; in every case all commands in the list are
     * rolled back and false is returned.
     */
    Object onSendError(final List<GssStateCommand> commandList, Throwable error) throws Exception {
        Timber.e(error, "andrsdk-342 error sending telestration messages: %s", commandList.size());
        if (commandList.get(0) != null) {
            Timber.e("andrsdk-342 could not send telestration message\n%s", commandList.get(0).toString());
        }
        if (BallyhooExceptionDB.getErrorCode(error) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
            EventBus.getDefault().post(new PhotoLockDeniedEvent(videoManager.getLocalParticipant(), PhotoLockType.TELESTRATION));
        }

        applyTelestrationStates(commandList);
        return false;
    }

    /**
     * Sends the create command for an AR Curve, AR Arrow or AR Push Pin.
     */
    private Deferred sendCreate(ARTelestration drawable) {
        // Returns null for a null drawable without sending anything.
        if (drawable == null) {
            return null;
        }

        // The path is telestration/<type>/<uid>, three segments, and the only value is the
        // drawable's hex colour; applyTelestrationStates relies on the uid being the last segment
        // for CREATE.
        List<GssStateCommand> commands = Collections.singletonList(
                new GssStateCommand(
                        "telestration" + "/" + drawable.getDrawableType() +
                                "/" + drawable.getUid(),
                        StateOperation.CREATE,
                        new Object[] { drawable.getHexColor() }
                )
        );
        return sendTelestrationCommands(commands);
    }

    /**
     * Curve
     */
    private Deferred sendCurvePoint(ARTelestrationDrawableCurve drawable, WorldPoint point) {
        if (drawable == null || point == null) {
            return null;
        }

        // Floats are widened to Double and the triple is wrapped as the single element of the
        // value array, so each command appends one point to the curve's world_points.
        Double [] coord = new Double[] { (double) point.x, (double) point.y, (double) point.z };
        List<GssStateCommand> commands = Collections.singletonList(
                new GssStateCommand(
                        "telestration" + "/" + drawable.getDrawableType() +
                                 "/" + drawable.getUid() + "/world_points",
                        StateOperation.APPEND,
                        new Object[] { coord }
                )
        );
        return sendTelestrationCommands(commands);
    }

    /**
     * Arrow
     */
    private void sendArrowVertices(ARTelestrationDrawableArrow drawable) {
        // Nothing is sent until the arrow has both vertices and vertex indices.
        if (drawable == null || drawable.isEmptyVertexIndices() || drawable.isEmptyVertices()) {
            return;
        }

        Double[] vertices = drawable.getVerticesForGSS();
        Integer[] indices = drawable.getVertexIndicesForGSS();

        if (vertices == null || indices == null) {
            return;
        }

        // The two UPDATE commands, vertices then indices, are built and sent while holding the
        // drawable's monitor; with two entries the list goes out as one batch checked by
        // onSendResults.
        synchronized (drawable) {
            // The (Object) casts make each array the single element of its list instead of
            // spreading it as varargs.
            List<GssStateCommand> commands = Arrays.asList(
                    new GssStateCommand(
                            "telestration" + "/" + drawable.getDrawableType() +
                                    "/" + drawable.getUid() + "/surface_vertices",
                            StateOperation.UPDATE,
                            Arrays.asList((Object) vertices)
                    ),
                    new GssStateCommand(
                            "telestration" + "/" + drawable.getDrawableType() +
                                    "/" + drawable.getUid() + "/surface_vertex_indices",
                            StateOperation.UPDATE,
                            Arrays.asList((Object) indices)
                    )
            );
            sendTelestrationCommands(commands);
        }
    }

    /**
     * Push Pin
     */
    private void sendPushPinPose(ARTelestrationDrawablePushPin drawable) {
        if (drawable == null) {
            return;
        }

        // A null pose means nothing is sent; otherwise one UPDATE replaces the pin's pose, the
        // cast keeping the Double array as a single value.
        Double [] pose = drawable.getPoseForGss();
        if (pose == null) {
            return;
        }

        List<GssStateCommand> commands = Collections.singletonList(
                new GssStateCommand(
                        "telestration" + "/" + drawable.getDrawableType() +
                                "/" + drawable.getUid() + "/pose",
                        StateOperation.UPDATE,
                        Arrays.asList((Object) pose)
                )
        );
        sendTelestrationCommands(commands);
    }

    /**
     * Requests relays from all remote participants when the local role type is RECEIVER
     */
    public void requestAllRelays() {
        // Does nothing unless the local role is RECEIVER and AR telestration is available; each
        // remote participant is then requested without force, so requestRelay skips any that
        // already have a stream id.
        if (videoManager.getLocalRoleType() != RoleType.RECEIVER || !videoManager.isArTelestrationAvailable()) {
            return;
        }

        List<StateParticipant> remoteParticipantList = videoManager.getRemoteParticipants();
        for (StateParticipant participant: remoteParticipantList) {
            requestRelay(participant.getParticipantId(), false);
        }
    }

    /**
     * Requests a relay from the participant when the local role type is RECEIVER
     */
    public void maybeRequestRelay(String participantId, boolean force) {
        // Same gate as requestAllRelays, for one participant; force asks for a new stream even
        // when an id is already recorded.
        if (videoManager.getLocalRoleType() != RoleType.RECEIVER || !videoManager.isArTelestrationAvailable()) {
            return;
        }
        requestRelay(participantId, force);
    }

    private void requestRelay(String participantId, boolean force) {
        String streamId = getStreamId(participantId);
        // A request is made only when no stream is recorded for the participant or force is set.
        // On success the returned stream id is joined through resumeRelayJoin; a failure is only
        // logged.
        if (streamId == null || force) {
            videoManager.gssClient.requestDirectStream(videoManager.token, participantId).addBlocks(
                    streamId2 -> resumeRelayJoin(participantId, streamId2),
                    new Errback() {
                        @Override
                        public Object eb(Throwable error) throws Exception {
                            Timber.e(error, "andrsdk-341 error joining relaying stream");
                            return error;
                        }
                    }
            );
        }
    }

    /**
     * The receiver joins a relaying stream
     */
    private Object resumeRelayJoin(String participantId, Object streamId2) throws Exception {
        // The id arrives as an untyped callback value and is cast to String before joining.
        return joinRelayStream((String) streamId2, participantId);
    }

    /**
     * Runs after a successful join: any stream previously recorded for the participant is left
     * before the new id replaces it, so each participant keeps one joined stream id. Returns 0 as
     * the callback value.
     */
    private Object leaveRelayStream(String participantId, String streamId, Object streamId2) throws Exception {
        String oldStreamId = getStreamId(participantId);
        if (oldStreamId != null) {
            // leave the old stream
            videoManager.gssClient.leaveDirectStream(videoManager.token, oldStreamId);
        }
        putStreamId(participantId, streamId);
        return 0;
    }

    /**
     * Logs the failure and returns false as the errback value; no state changes.
     */
    static Object logJoinFailure(Throwable error) throws Exception {
        Timber.e(error, "andrsdk-341 Cannot join a relaying stream");
        return false;
    }

    /**
     * Register purpose-stream mapping, note: receiver does not use this method.
     */
    public void startCurve(String uid, String hexColor) {
        // Opens an image pipeline to the receiver for this uid; points are then written with
        // sendImagePoint and the stream ends with closeStream.
        openRelayPipeline(videoManager.getReceiverId(), uid, hexColor, curveImagePurpose);
    }

    public void startArrow(String uid, String hexColor) {
        openRelayPipeline(videoManager.getReceiverId(), uid, hexColor, arrowImagePurpose);
    }

    public void startPushPin(String uid, String hexColor) {
        openRelayPipeline(videoManager.getReceiverId(), uid, hexColor, pushPinImagePurpose);
    }

    /**
     * Connects a PipedInputStream to a new PipedOutputStream: the output is registered under uid
     * for the writers, and the input is handed to the GSS client as the body of the direct stream.
     * purposeData is {uid, hexColor}, the order the handlers read.
     */
    public void openRelayPipeline(String participantId, String uid, String hexColor, String purposeName) {
        PipedOutputStream output = new PipedOutputStream();
        PipedInputStream input = null;
        try {
            input = new PipedInputStream(output);
            // Registering replaces and closes any earlier pipe for this uid.
            putStream(outputStreams, uid, output);
            String purpose = purposeName;
            // 60 is passed as the stream timeout in seconds. If the send fails, dropRelayOutput
            // removes and closes the output.
            sendRelayStream(participantId, purpose, new Object[] { uid, hexColor }, input, 60)
                    .addErrback(error -> dropRelayOutput(uid, output, error));
        } catch (IOException e) {
            // Only creating the connected input can throw here, before anything is registered, so
            // both ends are just closed.
            Timber.e(e, "andrsdk-342 Cannot create a relaying pipeline");
            Utils.closeQuietly(input);
            Utils.closeQuietly(output);
        }
    }

    /**
     * Removes the entry only if it still holds this exact output (identity check), so a newer pipe
     * opened for the same uid in the meantime is kept; the failed output is closed either way and
     * the error returned.
     */
    private Object dropRelayOutput(String uid, Closeable output, Throwable error) {
        Timber.e(error, "Cannot send a relaying stream");
        synchronized (outputStreams) {
            if (outputStreams.get(uid) == output) {
                outputStreams.remove(uid);
            }
        }
        Utils.closeQuietly(output);
        return error;
    }

    /**
     * Dispatches an incoming relay stream by its purpose
     */
    public boolean onRelayData(String callId, String purpose, Integer flags, Object[] purposeData, InputStream input) {
        // callId is passed on as the stream id that findParticipantByStream looks up. Unknown
        // purposes are logged and ignored.
        if (purpose.equals(curveImagePurpose)) {
            handleCurveImageStream(callId, purposeData, input);

        } else if (purpose.equals(curveWorldPurpose)) {
            handleCurveWorldStream(callId, purposeData, input);

        }  else if (purpose.equals(arrowImagePurpose)) {
            handleArrowImageStream(callId, purposeData, input);

        } else if (purpose.equals(arrowWorldPurpose)) {
            handleArrowWorldStream(callId, purposeData, input);

        } else if (purpose.equals(pushPinImagePurpose)) {
            handlePushPinImageStream(callId, purposeData, input);

        } else if (purpose.equals(pushPinPosePurpose)) {
            handlePushPinPoseStream(callId, purposeData, input);

        } else {
            Timber.w("Unknown relaying purpose: %s", purpose);
        }

        return videoManager.isArTelestrationEnabled(); // set to true only when ar-telestration is enabled
    }

    private void handleCurveImageStream(String callId, Object[] purposeData, InputStream input) {
        // A curve image stream needs at least the uid; the colour defaults to "#FF0000" when only
        // the uid is given, whereas the other handlers require both values.
        if (purposeData == null || purposeData.length <= 0) {
            return;
        }
        String uid = (String) purposeData[0];
        String hexColor;
        if (purposeData.length >= 2) {
            hexColor = (String) purposeData[1];
        } else {
            hexColor = "#FF0000";
        }

        String streamId = callId;
        // The sender is found by which participant's joined stream has this id; streams from
        // unknown peers are ignored.
        String participantId = findParticipantByStream(streamId);
        if (participantId == null) {
            Timber.d("Cannot find a participant for a stream");
            return;
        }

        // When the video is not frozen, the points build a remote curve here and its commands go
        // to GSS. When frozen, a world-point pipeline back to the sender is opened before reading
        // starts, so sendWorldPoint finds it registered for the first converted point.
        boolean receivedAtOriginalSender = !videoManager.isFrozen();
        if (!receivedAtOriginalSender) {
            // The multi-cast address points to the final receiver
            openRelayPipeline(participantId, uid, hexColor, curveWorldPurpose);
        }

        TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
        // The drawable is created lazily on the first point; the holder lets the point callback
        // and the finish callback, both run on the reader thread, share it.
        AtomicReference<ARTelestrationDrawableCurve> drawableRef = new AtomicReference<>();

        // Reading runs on the executor; the finish callback marks the curve completed and closes
        // the relayed pipe once the stream ends or fails.
        startPointReader(callId, purposeData, input, point -> {
            applyCurveImagePoint(drawableRef, receivedAtOriginalSender, model, uid, hexColor, point);
        }, () -> {
            finishCurve(drawableRef, model, uid);
        });
    }

    private void handleCurveWorldStream(String callId, Object[] purposeData, InputStream input) {
        // World streams need both uid and colour.
        if (purposeData == null || purposeData.length <= 1) {
            return;
        }
        String uid = (String) purposeData[0];
        String hexColor = (String) purposeData[1];

        AtomicReference<ARTelestrationDrawableCurve> drawableRef = new AtomicReference<>();
        TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
        // Each world point is applied on the reader thread with blocking GSS sends.
        startWorldPointReader(callId, purposeData, input, point -> {
            applyCurvePoint(model, uid, drawableRef, hexColor, point);
        }, () -> {
            completeCurve(drawableRef, model);
        });
    }

    /**
     * Same flow as the curve image stream, except the colour is required and, when frozen, arrow
     * vertices are relayed as blocks of seven world points.
     */
    private void handleArrowImageStream(String streamId, Object[] purposeData, InputStream input) {
        if (purposeData == null || purposeData.length <= 1) {
            return;
        }
        String uid = (String) purposeData[0];
        String hexColor = (String) purposeData[1];

        String participantId = findParticipantByStream(streamId);
        if (participantId == null) {
            Timber.d("Cannot find a participant for a stream");
            return;
        }

        boolean receivedAtOriginalSender = !videoManager.isFrozen();
        if (!receivedAtOriginalSender) {
            // The multi-cast address points to the final receiver
            openRelayPipeline(participantId, uid, hexColor, arrowWorldPurpose);
        }

        AtomicReference<ARTelestrationDrawableArrow> drawableRef = new AtomicReference<>();
        TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
        startPointReader(streamId, purposeData, input, point -> {
            applyArrowImagePoint(drawableRef, receivedAtOriginalSender, model, uid, hexColor, participantId, point);
        }, () -> {
            finishArrow(drawableRef, model, uid);
        });
    }

    private void handleArrowWorldStream(String streamId, Object[] purposeData, InputStream input) {
        if (purposeData == null || purposeData.length < 2) {
            return;
        }

        String uid = (String) purposeData[0];
        String hexColor = (String) purposeData[1];

        AtomicReference<ARTelestrationDrawableArrow> drawableRef = new AtomicReference<>();
        TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
        // 112 bytes viewed as floats give room for 28 floats: seven vertices of x, y, z and w,
        // matching the seven points a relaying peer writes per arrow update.
        FloatBuffer vertices = ByteBuffer.allocate(28 * 4).asFloatBuffer();
        startWorldPointReader(streamId, purposeData, input, point -> {
            applyArrowPoint(model, uid, drawableRef, vertices, hexColor, point);
        }, () -> {
            completeArrow(drawableRef, model);
        });
    }

    /**
     * Same flow for push pins; when frozen the relay opened is a pose pipeline carrying 64-byte
     * matrices instead of world points.
     */
    private void handlePushPinImageStream(String streamId, Object[] purposeData, InputStream input) {
        if (purposeData == null || purposeData.length <= 1) {
            return;
        }
        String uid = (String) purposeData[0];
        String hexColor = (String) purposeData[1];

        String participantId = findParticipantByStream(streamId);
        if (participantId == null) {
            Timber.d("Cannot find a participant for a stream");
            return;
        }

        boolean receivedAtOriginalSender = !videoManager.isFrozen();
        if (!receivedAtOriginalSender) {
            // The multi-cast address points to the final receiver
            openRelayPipeline(participantId, uid, hexColor, pushPinPosePurpose);
        }

        AtomicReference<ARTelestrationDrawablePushPin> drawableRef = new AtomicReference<>();
        TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
        startPointReader(streamId, purposeData, input, point -> {
            applyPushPinImagePoint(drawableRef, receivedAtOriginalSender, model, uid, hexColor, participantId, point);
        }, () -> {
            finishPushPin(drawableRef, model, uid);
        });
    }

    private void handlePushPinPoseStream(String streamId, Object[] purposeData, InputStream input) {
        if (purposeData == null || purposeData.length <= 1) {
            return;
        }
        String uid = (String) purposeData[0];
        String hexColor = (String) purposeData[1];

        AtomicReference<ARTelestrationDrawablePushPin> drawableRef = new AtomicReference<>();
        TelestrationModel model = TelestrationManager.getInstance().getTelestrationModel();
        // Each full 16-float record is applied as the pin's pose.
        startMatrixReader(streamId, purposeData, input, matrix -> {
            applyPushPinPose(model, uid, drawableRef, hexColor, matrix);
        }, () -> {
            completePushPin(drawableRef, model);
        });
    }

    /**
     *  Finds the participant whose relay stream has the given id
     */
    private String findParticipantByStream(String streamId) {
        // Linear scan under the map lock; entries with null ids are skipped, and should two
        // participants share an id, whichever the HashMap yields first is returned.
        synchronized (streamIds) {
            for (Map.Entry<String, String> entry: streamIds.entrySet()) {
                if (entry.getValue() != null && entry.getValue().equals(streamId)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Returns without reading when purposeData is empty or input is null; the uid from
     * purposeData[0] keys the input in inputStreams.
     */
    private void startPointReader(String streamId, Object[] purposeData, InputStream input, PointFCallback callback, Runnable finishFunc) {
        if (purposeData == null || purposeData.length == 0) {
            return;
        }
        if (input == null) {
            return;
        }

        String uid = (String) purposeData[0];
        executor.execute(() -> readPointStream(uid, input, callback, finishFunc));
    }

    private void startMatrixReader(String streamId, Object[] purposeData, InputStream input, FloatArrayCallback callback, Runnable finishFunc) {
        if (purposeData == null || purposeData.length == 0) {
            return;
        }
        if (input == null) {
            return;
        }

        String uid = (String) purposeData[0];
        executor.execute(() -> readMatrixStream(uid, input, callback, finishFunc));
    }

    private void startWorldPointReader(String streamId, Object[] purposeData, InputStream input, WorldPointCallback callback, Runnable finishFunc) {
        if (purposeData == null || purposeData.length == 0) {
            return;
        }
        if (input == null) {
            return;
        }

        String uid = (String) purposeData[0];
        executor.execute(() -> readWorldPointStream(uid, input, callback, finishFunc));
    }

    /**
     * Registers the input first, closing any earlier stream for the same uid, then reads fixed
     * 8-byte records.
     */
    private void readPointStream(String uid, InputStream input, PointFCallback callback, Runnable finishFunc) {
        putStream(inputStreams, uid, input);
        final int SIZE = 8;
        ByteBuffer payload = ByteBuffer.allocate(SIZE);
        payload.order(ByteOrder.BIG_ENDIAN);
        try {
            for (;;) {
                // A read may return fewer bytes than asked; the position tracks how much of the
                // record has arrived and the next read fills the rest. E.g. reads of 5 then 3
                // bytes: after the first, position is 5 and 3 remain, so the loop continues; after
                // the second the record is complete.
                int len = input.read(payload.array(), payload.arrayOffset() + payload.position(), payload.remaining());
                // End of stream stops the loop; a partly received record is discarded.
                if (len < 0) {
                    break;
                }

                payload.position(payload.position() + len);
                if (payload.hasRemaining()) {
                    continue;
                }

                // Rewinds to decode x then y, and again after the callback so the next record
                // starts at offset 0.
                payload.position(0);

                PointF point = new PointF(payload.getFloat(), payload.getFloat());
                if (callback != null) {
                    callback.accept(point);
                }

                payload.position(0);
            }
        } catch (IOException e) {
            Timber.d(e, "error when reading relaying stream");
        } finally {
            Utils.closeQuietly(input);
            if (finishFunc != null) {
                finishFunc.run();
            }
        }
    }

    private void readMatrixStream(String uid, InputStream input, FloatArrayCallback callback, Runnable finishFunc) {
        putStream(inputStreams, uid, input);
        // Records are 64 bytes: 16 big-endian floats, copied in order into a new array per record,
        // so a callback may keep the array.
        final int SIZE = 16 * 4;
        ByteBuffer payload = ByteBuffer.allocate(SIZE);
        payload.order(ByteOrder.BIG_ENDIAN);
        try {
            for (;;) {
                int len = input.read(payload.array(), payload.arrayOffset() + payload.position(), payload.remaining());
                if (len < 0) {
                    break;
                }

                payload.position(payload.position() + len);
                if (payload.hasRemaining()) {
                    continue;
                }

                payload.position(0);

                float [] data = new float[16];
                for (int i=0; i<16; ++i) {
                    data[i] = payload.getFloat();
                }

                 if (callback != null) {
                     callback.accept(data);
                 }

                payload.position(0);
            }
        } catch (IOException e) {
            Timber.e(e, "error when reading relaying stream");
        } finally {
            Utils.closeQuietly(input);
            if (finishFunc != null) {
                finishFunc.run();
            }
        }
    }

    private void readWorldPointStream(String uid, InputStream input, WorldPointCallback callback, Runnable finishFunc) {
        putStream(inputStreams, uid, input);
        // Records are 12 bytes: x, y and z as big-endian floats, using the same
        // accumulate-and-rewind loop as readPointStream.
        final int SIZE = 12;
        ByteBuffer payload = ByteBuffer.allocate(SIZE);
        payload.order(ByteOrder.BIG_ENDIAN);
        try {
            for (;;) {
                int len = input.read(payload.array(), payload.arrayOffset() + payload.position(), payload.remaining());
                if (len < 0) {
                    break;
                }

                payload.position(payload.position() + len);
                if (payload.hasRemaining()) {
                    continue;
                }

                payload.position(0);

                WorldPoint point = new WorldPoint(payload.getFloat(), payload.getFloat(), payload.getFloat());
                if (callback != null) {
                    callback.accept(point);
                }

                payload.position(0);
            }
        } catch (IOException e) {
            Timber.e(e, "error when reading relaying stream");
        } finally {
            Utils.closeQuietly(input);
            if (finishFunc != null) {
                finishFunc.run();
            }
        }
    }

    /**
     * Called on the reader thread, once per complete record.
     */
    public interface PointFCallback {
        void accept(PointF point);
    }
    public interface FloatArrayCallback {
        void accept(float[] point);
    }
    public interface WorldPointCallback {
        void accept(WorldPoint point);
    }

    /**
     * Runs when a curve world stream ends: the curve, if a point created it, is marked completed
     * and the frame lock is updated.
     */
    private static void completeCurve(AtomicReference<ARTelestrationDrawableCurve> drawableRef, TelestrationModel model) {
        ARTelestrationDrawableCurve drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setDrawingCompleted(true);
        }
        model.updateARCameraCurrentFrameLock();
    }

    /**
     * Runs when a curve image stream ends. Besides completing the curve it marks its lock session
     * dirty and closes the world pipeline opened for this uid when the video was frozen; with no
     * such pipeline closeStream does nothing.
     */
    private void finishCurve(AtomicReference<ARTelestrationDrawableCurve> drawableRef, TelestrationModel model, String uid) {
        ARTelestrationDrawableCurve drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setDrawingCompleted(true);
            LockSession lockSession = drawable.getLockSession();
            if (lockSession != null) {
                lockSession.markDirty();
            }
        }
        model.updateARCameraCurrentFrameLock();
        closeStream(uid);
    }

    /**
     * On the first point, if not frozen, a remote curve is made in the model with the current lock
     * session and its create is sent without waiting; if frozen, a curve is built directly and its
     * points are converted and relayed rather than kept. Either way it is set up for the local AR
     * camera and drawing begins.
     */
    private void applyCurveImagePoint(AtomicReference<ARTelestrationDrawableCurve> drawableRef, boolean receivedAtOriginalSender, TelestrationModel model, String uid, String hexColor, PointF point) {
        ARTelestrationDrawableCurve drawable = drawableRef.get();
        if (drawable == null) {
            if (receivedAtOriginalSender) {
                drawable = model.newRemoteARCurve(videoManager.getLocalParticipant().getParticipantId(),
                        uid,
                        0.0f,
                        hexColor,
                        videoManager.getLockManager().getCurrentLockSession());
                drawableRef.set(drawable);
                sendCreate(drawable);
            } else {
                drawable = new ARTelestrationDrawableCurve(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(),
                        null,
                        0.0f,
                        hexColor
                );
                drawableRef.set(drawable);
            }
            drawable.setupForLocalCamera(model.getARCamera());
            model.beginDrawingARTelestration(drawable);
        }

        // A point that cannot be converted yields null and is dropped; otherwise it becomes a
        // control point here or is relayed as a 12-byte world point.
        WorldPoint worldPoint = drawable.convertNormalizedImagePoint(point);
        if (worldPoint != null) {
            Timber.d("ARCurve Image Point (" + point.x + ", " + point.y + ") -> (" + worldPoint.x + ", " + worldPoint.y + ", " + worldPoint.z + ")");
            if (receivedAtOriginalSender) {
                drawable.addControlPoint(new ControlPoint(worldPoint));
            } else {
                sendWorldPoint(uid, worldPoint);
            }
        }
    }

    /**
     * A curve already in the model under uid is picked up on every point; otherwise one is created
     * on the first point and its create is awaited before any append.
     */
    private void applyCurvePoint(TelestrationModel model, String uid, AtomicReference<ARTelestrationDrawableCurve> drawableRef, String hexColor, WorldPoint point) {
        if (point == null) {
            return;
        }

        if (model.getARCurve(uid) != null) {
            drawableRef.set(model.getARCurve(uid));
        }

        ARTelestrationDrawableCurve drawable = drawableRef.get();
        if (drawable == null) {
            drawable = model.newARCurve(videoManager.getLocalParticipant().getParticipantId(),
                    uid,
                    0.0f,
                    hexColor,
                    null,
                    true
            );
            drawableRef.set(drawable);
            awaitAnswer(sendCreate(drawable));
        }

        // The point is added locally, then appended in GSS; waiting for each answer keeps the
        // appends in order behind the create.
        drawable.addWorldPointFromReceiver(point);
        awaitAnswer(sendCurvePoint(drawable, point));
        Timber.d("ARCurve World Point: " + point.x + ", " + point.y + ", " + point.z);
    }

    /**
     * Waits on the world point reader's thread until GSS has answered: each command goes out from
     * a thread of its own, so a curve's points could otherwise reach GSS before its create.
     */
    private static void awaitAnswer(Deferred sent) {
        // Both the callback and the errback complete the future, so the wait ends on success or
        // failure; get() blocks the reader thread until one of them runs.
        CompletableFuture<Object> answered = new CompletableFuture<>();
        sent.addBlocks(answered::complete, answered::complete);
        try {
            answered.get();
        } catch (Exception e) {
            Timber.e(e, "andrsdk-342 no answer to a curve command");
        }
    }

    /**
     * Runs when an arrow world stream ends; marks the arrow completed if one was created.
     */
    private static void completeArrow(AtomicReference<ARTelestrationDrawableArrow> drawableRef, TelestrationModel model) {
        ARTelestrationDrawableArrow drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setDrawingCompleted(true);
        }
        model.updateARCameraCurrentFrameLock();
        Timber.d("AR Arrow Completed");
    }

    /**
     * Runs when an arrow image stream ends; marks completion and the lock session dirty and closes
     * any relayed pipe for the uid.
     */
    private void finishArrow(AtomicReference<ARTelestrationDrawableArrow> drawableRef, TelestrationModel model, String uid) {
        ARTelestrationDrawableArrow drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setDrawingCompleted(true);
            LockSession lockSession = drawable.getLockSession();
            if (lockSession != null) {
                lockSession.markDirty();
            }
        }
        model.updateARCameraCurrentFrameLock();
        closeStream(uid);
    }

    /**
     * Creates the arrow on the first point as applyCurveImagePoint does, except that the
     * frozen-path arrow is built with the sender's participant id and the uid.
     */
    private void applyArrowImagePoint(AtomicReference<ARTelestrationDrawableArrow> drawableRef, boolean receivedAtOriginalSender, TelestrationModel model, String uid, String hexColor, String participantId, PointF point) {
        Timber.d("ARArrow Image Point (" + point.x + ", " + point.y + ")");

        ARTelestrationDrawableArrow drawable = drawableRef.get();
        if (drawable == null) {
            if (receivedAtOriginalSender) {
                drawable = model.newRemoteARArrow(videoManager.getLocalParticipant().getParticipantId(),
                        uid,
                        0.0f,
                        hexColor,
                        videoManager.getLockManager().getCurrentLockSession());
                drawableRef.set(drawable);
                sendCreate(drawable);
            } else {
                drawable = new ARTelestrationDrawableArrow(participantId,
                        uid,
                        0.0f,
                        hexColor,
                        null
                );
                drawableRef.set(drawable);
            }
            drawable.setupForLocalCamera(model.getARCamera());
            model.beginDrawingARTelestration(drawable);
        }

        Timber.d("Process Point: %s", point);
        // Something is sent only when processing the point returns true.
        if (drawable.processNormalizedImagePoint(point)) {
            if (receivedAtOriginalSender) {
                // Not frozen: the vertex and index arrays go to GSS as one batch.
                sendArrowVertices(drawable);
            } else {
                // Send New Vertices to World Peers
                FloatBuffer worldVertices = drawable.getVertices(ByteOrder.BIG_ENDIAN);
                if (worldVertices != null) {
                    // Four floats per vertex, so 28 floats give 7 vertices, the count
                    // handleArrowWorldStream waits for; any other count is logged and nothing is
                    // relayed for this point.
                    int numVertices = worldVertices.remaining() / 4;
                    if (numVertices != (1 + 6)) {
                        Timber.d("arrow vertex count is not correct");
                        return;
                    }
                    for (int i=0; i<numVertices; ++i) {
                        // Each vertex goes out as x, y, z in 12 bytes; w is read only to advance
                        // the buffer, and the receiver restores it as 1.0. Seven vertices make 84
                        // bytes per update.
                        WorldPoint point1 = new WorldPoint(worldVertices.get(), worldVertices.get(), worldVertices.get());
                        float w = worldVertices.get();
                        sendWorldPoint(uid, point1);
                    }
                }
            }
        }
    }

    private void applyArrowPoint(TelestrationModel model, String uid, AtomicReference<ARTelestrationDrawableArrow> drawableRef, FloatBuffer vertices, String hexColor, WorldPoint point) {
        // Picks up an arrow already in the model under uid before each point.
        if (model.getARArrow(uid) != null) {
            drawableRef.set(model.getARArrow(uid));
        }

        if (point == null) {
            return;
        }

        // Each point takes four slots with w set to 1.0; after the seventh point all 28 slots are
        // filled and hasRemaining turns false.
        vertices.put(point.x);
        vertices.put(point.y);
        vertices.put(point.z);
        vertices.put(1.0f);

        Timber.d("ARArrow World Point: " + point.x + ", " + point.y + ", " + point.z);

        if (!vertices.hasRemaining()) {
            ARTelestrationDrawableArrow drawable = drawableRef.get();
            if (drawable == null) {
                drawable = model.newARArrow(videoManager.getLocalParticipant().getParticipantId(),
                        uid,
                        0.0f,
                        hexColor,
                        null,
                        true
                );
                drawableRef.set(drawable);
                // The create is not awaited here, unlike for curves.
                sendCreate(drawable);
            }

            // Rewound before setVertices so it sees all 28 floats, and again afterwards so the
            // next seven points overwrite the buffer from the start; the arrow is then pushed to
            // GSS through sendUpdateToGSS.
            vertices.position(0);
            drawable.setVertices(vertices);
            vertices.position(0);
            drawable.sendUpdateToGSS();

            Timber.d("Arrow Updated");
        }
    }

    /**
     * Runs when a push pin pose stream ends; marks the pin completed if one was created.
     */
    private static void completePushPin(AtomicReference<ARTelestrationDrawablePushPin> drawableRef, TelestrationModel model) {
        ARTelestrationDrawablePushPin drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setDrawingCompleted(true);
        }
        model.updateARCameraCurrentFrameLock();
        Timber.d("ARPushPin Completed");
    }

    /**
     * Runs when a push pin image stream ends; same steps as finishArrow.
     */
    private void finishPushPin(AtomicReference<ARTelestrationDrawablePushPin> drawableRef, TelestrationModel model, String uid) {
        ARTelestrationDrawablePushPin drawable = drawableRef.get();
        if (drawable != null) {
            drawable.setDrawingCompleted(true);
            LockSession lockSession = drawable.getLockSession();
            if (lockSession != null) {
                lockSession.markDirty();
            }
        }
        model.updateARCameraCurrentFrameLock();
        closeStream(uid);
    }

    /**
     * Creates the pin on the first point the same way applyArrowImagePoint creates an arrow.
     */
    private void applyPushPinImagePoint(AtomicReference<ARTelestrationDrawablePushPin> drawableRef, boolean receivedAtOriginalSender, TelestrationModel model, String uid, String hexColor, String participantId, PointF point) {
        Timber.d("ARPushPin Image Point (" + point.x + ", " + point.y + ")");

        ARTelestrationDrawablePushPin drawable = drawableRef.get();
        if (drawable == null) {
            if (receivedAtOriginalSender) {
                drawable = model.newRemoteARPushPin(videoManager.getLocalParticipant().getParticipantId(),
                        uid,
                        0.0f,
                        hexColor,
                        videoManager.getLockManager().getCurrentLockSession());
                drawableRef.set(drawable);
                sendCreate(drawable);
            } else {
                drawable = new ARTelestrationDrawablePushPin(participantId,
                        uid,
                        0.0f,
                        hexColor,
                        null
                );
                drawableRef.set(drawable);
            }
            drawable.setupForLocalCamera(model.getARCamera());
            model.beginDrawingARTelestration(drawable);
        }

        // Only a point for which processing returns true sends anything: when not frozen, the pose
        // goes to GSS; when frozen, the model matrix bytes are written to the pose pipeline read
        // by handlePushPinPoseStream.
        if (drawable.processNormalizedImagePoint(point)) {
            if (receivedAtOriginalSender) {
                sendPushPinPose(drawable);
            } else {
                // Send the model matrix to World Peers
                ByteBuffer modelMatrix = drawable.getModelMatrix(ByteOrder.BIG_ENDIAN);
                // The matrix was requested big-endian, matching readMatrixStream; if no pipeline
                // exists for uid, nothing is sent.
                OutputStream output = (OutputStream) getStream(outputStreams, uid);
                if (output == null) {
                    return;
                }

                try {
                    output.write(modelMatrix.array(), modelMatrix.arrayOffset(), modelMatrix.remaining());
                    output.flush();
                    Timber.d("Send a Push Pin Model Matrix");
                } catch (IOException e) {
                    Timber.e(e, "Cannot write the push pin matrix");
                }
            }
        }
    }

    /**
     * Reuses a pin already in the model under uid, else creates one on the first matrix and sends
     * its create without waiting; each matrix then replaces the pose and is pushed to GSS.
     */
    private void applyPushPinPose(TelestrationModel model, String uid, AtomicReference<ARTelestrationDrawablePushPin> drawableRef, String hexColor, float[] poseMatrix) {
        if (model.getARPushPin(uid) != null) {
            drawableRef.set(model.getARPushPin(uid));
        }

        if (poseMatrix == null) {
            return;
        }

        ARTelestrationDrawablePushPin drawable = drawableRef.get();
        if (drawable == null) {
            drawable = model.newARPushPin(videoManager.getLocalParticipant().getParticipantId(),
                    uid,
                    0.0f,
                    hexColor,
                    null,
                    true
            );
            drawableRef.set(drawable);
            sendCreate(drawable);
        }

        drawable.setModelMatrix(poseMatrix);
        drawable.sendUpdateToGSS();
        Timber.d("Receive ARPushPin Pose: %s", Arrays.toString(poseMatrix));
    }

    /**
     * Rolls back commands GSS did not accept. For CREATE the last path segment is the uid, e.g.
     * telestration/<type>/abc gives abc, and that drawable is removed, with triggerUpdate only
     * when removeDrawable returns one. reset runs once at the end, even with an empty set when
     * only CREATE commands failed.
     */
    private void applyTelestrationStates(List<GssStateCommand> commands) {
        HashSet<String> uids = new HashSet<>();
        for (GssStateCommand command: commands) {
            String[] segs = command.getPath().split("/");
            String telestrationName = segs[segs.length - 1];
            // Operations other than the three handled add nothing.
            switch (command.getStateOperation()) {
                case CREATE: {
                    if (TelestrationManager.getInstance().getTelestrationModel().removeDrawable(telestrationName) != null) {
                        TelestrationManager.getInstance().triggerUpdate();
                    }
                    break;
                }
                case APPEND:
                case UPDATE:
                    // For APPEND and UPDATE the path is telestration/<type>/<uid>/<field>; the uids
                    // are collected in a set, so duplicates collapse into one reset.
                    uids.add(segs[2]);
                    break;
            }
        }
        TelestrationManager.getInstance().reset(uids);
    }
}
