/*
 * Runs one shared video call against a Gss server and keeps this device's copy of the call's
 * state. Setup runs setSessionData, connectToGss, onGssClientConnected, authenticateSession,
 * onAuthenticated, joinAndOpen and onJoinResponse in that order; gssSessionReady then installs the
 * session state, a StateChangeQueue and the video view. The aborting flag is checked along the
 * way, so a leave started midway shuts the client down instead of continuing. Incoming commands
 * reach handleStateChange through the queue, and the state calls back into the on* listeners,
 * which post EventBus events and update the cached image, the photo matrix and the lock manager.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SizeF;
import android.util.SparseArray;

import com.google.ar.core.Anchor;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;
import com.torvator.camera.CallProfile;
import com.torvator.camera.FrozenState;
import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.models.ARChannel;
import com.renvevex.libballyhooj.gss.models.CameraType;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.Resource;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;
import com.renvevex.libballyhooj.gss.models.SessionType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.DocSharingModes;
import com.renvevex.libballyhooj.gss.models.state.Feature;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener;
import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData;
import com.renvevex.libballyhooj.gss.models.state.PhotoModes;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.misc.PermissionsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.av.OpenTokSessionManager;
import com.renvevex.lime.hlsdk.models.gss.events.ArEnabledChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidChangeRolesEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingCurrentPageChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.OnParticipantMutedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockReleasedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ResourceUploadedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PhotoLockManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Renderable;
import com.renvevex.lime.hlsdk.models.renderer.RenderableManager;
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate;
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import java8.util.Maps;
import java8.util.Optional;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class HLGssVideoManager extends GssSession implements
        GssSessionStateChangedListener,
        GssStreamListener,
        GssStateListener,
        ARCameraDelegate {

    /**
     * Written only through setArMetaData, together with arMatrixUpdateTime; it comes either from
     * updatePhotoArMetaData or, for non-receivers, from the photo AR metadata in the session
     * state.
     */
    private ARMetaData arMetaData;
    private HLCall call;
    private CallEventListener hlCallDelegate;
    /**
     * Delay after which the reconnect timer sets giveUpOnStreamError. A stream error that arrives
     * 60 s after a reconnect, with no first frame in between, ends the call instead of
     * reconnecting again.
     */
    private final int reconnectDelayMs = 60000;
    /**
     * Non-null from scheduleReconnectTimer until the first frame arrives or leaveVideoSession
     * cancels it; scheduleReconnectTimer does nothing while one exists.
     */
    private Timer reconnectTimer;
    /**
     * Held weakly, so getContext returns null once the context has been collected; setContext must
     * run before anything reads the device id, permissions or network type.
     */
    private WeakReference<Context> contextRef;
    /**
     * The current video view; reconnectToOpenTok replaces it, and handleCallReadyForVideo drops it
     * when it belongs to another session id; many callers check it for null before use.
     */
    private GssCallView videoStreamService;
    /**
     * Set by updateLocalParticipant to the state participant whose device id matches this device.
     * Methods such as changeToRole, setMicOn and the freeze and doc-sharing handlers need it set,
     * which happens once gssSessionReady or a participant event has supplied it.
     */
    private StateParticipant localParticipant;
    private boolean firstFrameReceived = false;

    /**
     * True while handleInvalidState's state fetch is in flight; it blocks a second fetch and makes
     * canProcessCommands return false until onStateRefreshed or onInvalidStateFailed clears it.
     */
    private boolean invalidStateHandling;

    private static HLGssVideoManager instance = null;
    /**
     * Created in gssSessionReady at the ready revision and discarded in leaveVideoSession; while
     * it is null, the gssClientState* callbacks refuse incoming commands with false.
     */
    public StateChangeQueue stateChangeQueue;
    /**
     * Replaced as a whole by storeResources when getResources succeeds; getStoredResources hands
     * out a read-only view.
     */
    private List<Resource> storedResources = new ArrayList<>();
    /**
     * Ids of resources whose download is in flight: downloadResource adds them and
     * onResourceFetched or onResourceFetchError removes them, so the same image is not fetched
     * twice at once.
     */
    private Set<String> pendingResourceIds = new HashSet<>();

    /**
     * The one decoded image for the current photo or doc-sharing page, keyed by its resource id,
     * so callers can tell whether the image they need is already loaded.
     */
    private KeyedValue<Bitmap> giveHelpBitmap;
    /**
     * Recomputed by updateARChannel from what the participants support; a change triggers
     * updateVideoBufferRing.
     */
    private ARChannel arChannel = ARChannel.NONE;
    /**
     * Starts at the device's maximum call profile.
     */
    private CallProfile currentCallProfile = DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile();
    /**
     * Updated only while the schema is below 4, in onFreezeChanged, and read by isFreezing under
     * the same condition.
     */
    private FrozenState frozenState = FrozenState.NOT_FROZEN;
    /**
     * Set by leave and cleared by setSessionData. While it is set, connection callbacks shut the
     * client down instead of moving on, and incoming single state commands are refused.
     */
    private boolean aborting = false;
    private Organizer organizer;
    /**
     * Set by the reconnect timer and reset by the first frame or by leaving; onStreamError uses it
     * to choose between ending the call and reconnecting.
     */
    private boolean giveUpOnStreamError = false;
    /**
     * Reset by leave; setting it to true through setMicPermissionChecked starts the call on the
     * video view.
     */
    private boolean micPermissionChecked = false;
    private String hostId;
    private final TelestrationRelay telestrationCommunicator = new TelestrationRelay(this);
    /**
     * A 4x4 column-major matrix in android.opengl.Matrix layout that pans and zooms the shared
     * photo; applyPhotoTransformMatrix replaces the array rather than changing it.
     */
    private float[] photoTransformationMatrix = new float[16];
    /**
     * Inverse of the photo matrix; applyPhotoTransformMatrix rewrites this array in place on every
     * change.
     */
    private float[] invertedPhotoTransformationMatrix = new float[16];
    private final PhotoLockManager lockManager;
    private final StreamSubscriptionManager participantStreamManager;
    private final ReceptionQueue receptionManager;
    /**
     * Its ordinal is sent as the local call profile when video is first set up, and
     * applyCallProfile accepts any profile at or below it.
     */
    private static final CallProfile defaultCallProfile = CallProfile.HIGH;
    /**
     * SystemClock.elapsedRealtime of the last setArMetaData call; it stays 0 until then.
     */
    private long arMatrixUpdateTime = 0;

    public HLGssVideoManager() {
        // init the photo transformation matrix
        Matrix.setIdentityM(photoTransformationMatrix, 0);
        invertedPhotoTransformationMatrix = photoTransformationMatrix.clone();
        // The lock, stream and reception helpers each receive this instance as their owner.
        lockManager = new PhotoLockManager(this);
        participantStreamManager = new StreamSubscriptionManager(this);
        receptionManager = new ReceptionQueue(this);
    }

    public static synchronized HLGssVideoManager getInstance() {
        // Created lazily on first use; synchronized so two threads racing on that first call get
        // the same object.
        if (instance == null) {
            instance = new HLGssVideoManager();
        }

        return instance;
    }

    /**
     * Static accessors that take the manager explicitly; each reads or writes the private member
     * of the given instance, and the setters return the value they set.
     */
    public static Organizer setOrganizer(HLGssVideoManager mgr, Organizer organizer) {
        mgr.organizer = organizer;
        return organizer;
    }

    public static String getEndReasonText(HLGssVideoManager mgr, CallEndReason reason) {
        return mgr.endReasonText(reason);
    }

    public static Set<String> getPendingResourceIds(HLGssVideoManager mgr) {
        return mgr.pendingResourceIds;
    }

    public static void onCallReadyForVideo(HLGssVideoManager mgr, GssSessionReadyInfo readyInfo) {
        mgr.handleCallReadyForVideo(readyInfo);
    }

    public static void applyLocalParticipant(HLGssVideoManager mgr, StateParticipant participant) {
        mgr.updateLocalParticipant(participant);
    }

    public static void sendPhotoResourceEvent(HLGssVideoManager mgr, PhotoModes photoMode, boolean isInitiator) {
        mgr.postPhotoResourceEvent(photoMode, isInitiator);
    }

    public static boolean setGiveUpOnStreamError(HLGssVideoManager mgr, boolean giveUp) {
        mgr.giveUpOnStreamError = giveUp;
        return giveUp;
    }

    public static CallEventListener getCallDelegate(HLGssVideoManager mgr) {
        return mgr.hlCallDelegate;
    }

    public static ReceptionQueue getReceptionManager(HLGssVideoManager mgr) {
        return mgr.receptionManager;
    }

    public Deferred updateBatchState(List<GssStateCommand> commands) {
        // Sends several commands in one request under the session token; the outcome arrives
        // through the Deferred.
        return gssClient.updateBatchState(token, commands);
    }

    public void postEvent(Object event, boolean sticky) {
        // A sticky event stays on the EventBus, so subscribers that register later still receive
        // the last one of its type.
        if (sticky) {
            EventBus.getDefault().postSticky(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    public Deferred allowReceptionUser(String requestId) {
        Deferred deferred = gssClient.receptionAccept(token, requestId);
        // The request leaves the reception queue at once, without waiting for the Deferred, so a
        // server error does not put it back.
        receptionManager.finishRequest(requestId);

        return deferred;
    }

    public boolean canInvite() {
        // Either invite permission from the join response is enough; both are false before the
        // join has answered.
        return canInviteContact() || canInviteLink();
    }

    public boolean canInviteContact() {
        if (joinResponse == null) {
            return false;
        }

        return joinResponse.hasExtraPermission("can_invite_contact");
    }

    public boolean canInviteLink() {
        if (joinResponse == null) {
            return false;
        }

        return joinResponse.hasExtraPermission("can_invite_link");
    }

    @Override
    public boolean canProcessCommands() {
        // Commands are held back while an invalid-state refetch runs and whenever the client is
        // inactive.
        return !invalidStateHandling && isActive();
    }

    public void changeToRole(RoleType role) {
        // Needs both the session state and the local participant; the role is sent as a state
        // command built by the state.
        updateState(sessionState.buildUpdateRoleCommand(role, localParticipant.getParticipantId()));
    }

    public Deferred checkReceptionList() {
        Deferred receptionTask = getReceptionList();
        // On success the whole reception queue is replaced by the server's list; on failure the
        // error is logged and the chain continues with false.
        receptionTask.addBlocks(new Callback<ReceptionUser[]>() {
            @Override
            public Object cb(ReceptionUser[] users) throws Exception {
                getReceptionManager(HLGssVideoManager.this).replaceQueue(users);
                return true;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable throwable) throws Exception {
                Timber.e(throwable, "Error getting reception list.");
                return false;
            }
        });
        return receptionTask;
    }

    @Override
    public void connectToGss() {
        Timber.d("andr-2061 connecting to GSS on: %s", this);
        // Does nothing without session auth or while a leave is underway.
        if (sessionAuth == null) {
            Timber.w("andr-2061 failed to connect to GSS: session auth is null");
            return;
        }
        if (aborting) {
            Timber.d("andr-2061 we are aborting this session");
            return;
        }
        ConnectionConfiguration config = createConnectionConfiguration();
        // A new client is created only when none is active, so repeated calls keep the existing
        // connection; progress then arrives in onGssClientConnected because this manager is the
        // client's delegate.
        if (!isActive()) {
            aborting = false;
            Timber.d(">>>>>>> new GssClient: %s", gssClient = new GssClient(config));
            gssClient.setGssClientDelegate(this);
        }
    }

    public Deferred denyReceptionUser(String requestId) {
        // Like allowReceptionUser, the request is dropped locally as soon as the rejection is
        // sent.
        Deferred deferred = gssClient.receptionReject(token, requestId);
        receptionManager.finishRequest(requestId);
        return deferred;
    }

    public void disableVideo() {
        if (videoStreamService != null) {
            // Does nothing when no video view exists yet.
            videoStreamService.clearParticipants();
        }
    }

    public Deferred documentEnter(int pageNumber) {
        Timber.d("andr-1260 documentEnter");
        Deferred deferred = gssClient.documentEnter(token, pageNumber);
        // On success the local telestration model is cleared; errors are logged and rethrown so
        // callers' errbacks still see them.
        deferred.addBlocks(HLGssVideoManager::onDocumentEnterSuccess, HLGssVideoManager::onDocumentEnterError);
        return deferred;
    }

    public Deferred documentExit() {
        Deferred deferred = gssClient.documentExit(token, sessionState.getDocSharingUuid());
        // On success the local telestration is cleared and the photo matrix goes back to identity
        // without being sent to others.
        deferred.addBlocks(this::onDocumentExitSuccess, HLGssVideoManager::onDocumentExitError);
        return deferred;
    }

    public Deferred documentSetMarkupMode(final int pageNumber, Bitmap bitmap) {
        Timber.d("andr-1260 documentSetMarkupMode: %s", pageNumber);
        // Outside doc sharing the call resolves with false through runBlock rather than failing,
        // so callers always get a Deferred.
        if (sessionState == null || sessionState.getDocSharingMode() == DocSharingModes.DOC_SHARING_OFF) {
            return gssClient.runBlock(new BasicBlock() {
                @Override
                public Object run() throws Exception {
                    Timber.e("unexpected state");
                    return false;
                }
            });
        }

        Deferred d;
        // A page that already has an entry on the server only needs the mode change. Otherwise the
        // bitmap is uploaded first, and the mode change is sent from the upload's success
        // callback, after which the chain carries true.
        if (isDocSharingPageAvailable(pageNumber)) {
            d = gssClient.documentSetMarkupMode(token, sessionState.getDocSharingUuid(), pageNumber);
        } else {
            d = documentUploadPage(pageNumber, bitmap);
            d.addCallback(new Callback<Object>() {
                @Override
                public Object cb(Object input) throws Exception {
                    gssClient.documentSetMarkupMode(token, sessionState.getDocSharingUuid(), pageNumber);
                    return true;
                }
            });
        }

        // Logs, then rethrows so the returned Deferred stays failed for the caller.
        d.addErrback(new Errback() {
            @Override
            public Object eb(Throwable throwable) throws Exception {
                Timber.e(throwable, "andr-1212 error setting document mode to markup");
                throw (Exception) throwable;
            }
        });

        return d;
    }

    public void documentSetNavigationMode() {
        Timber.d("andr-1260 documentSetNavigationMode");
        gssClient.documentSetNavigationMode(token, sessionState.getDocSharingUuid())
                .addBlocks(HLGssVideoManager::onNavigationModeSet, HLGssVideoManager::onNavigationModeError);
    }

    public Deferred documentUploadPage(int pageNumber, Bitmap bitmap) {
        Timber.d("andr-1260 documentUploadPage");
        // The bitmap is size-limited and JPEG-compressed at quality 35 before upload; the freeze
        // and GHoP uploads prepare their images the same way.
        bitmap = BitmapUtils.getInstance().limitDimensions(bitmap);
        byte[] data = BitmapUtils.getInstance().compressToJpeg(bitmap, 35);
        InputStream documentData = new ByteArrayInputStream(data);
        Deferred deferred = gssClient.documentUploadPage(token, sessionState.getDocSharingUuid(), pageNumber, documentData);
        deferred.addBlocks(HLGssVideoManager::onDocumentUploaded, HLGssVideoManager::onUploadDocumentError);
        return deferred;
    }

    public void drawTelestrationFromState() {
        Timber.d("drawTelestrationFromState");
        // Rebuilds all drawings from the state's telestration data; does nothing before the
        // session state exists.
        if (sessionState != null) {
            TelestrationManager.getInstance().redrawEverything(sessionState.getTelestration());
        }
    }

    public void enableVideo() {
        if (videoStreamService != null) {
            // A receiver keeps its video paused while a photo or a document is shown; every other
            // case resumes the view.
            if (getLocalRoleType().equals(RoleType.RECEIVER)
                    && (isPhotoMode() || isDocSharing())) {
                Timber.d("andrsdk-147 no no no");
            } else {
                videoStreamService.onResume();
            }
        }
    }

    public void exitPhotoMode() {
        // The initiator, URI and cached image are cleared locally first; then the server is asked
        // to leave photo mode and reset the use-photo state to 0, and the local matrix is reset
        // without being sent.
        sessionState.setUsePhotoInitiator("");
        sessionState.setUsePhotoUri("");
        clearGiveHelpBitmap();

        updatePhotoMode(PhotoModes.PHOTO_MODE_OFF);
        updateUsePhotoState(0);
        resetPhotoTransformMatrix(false);
    }

    @Override
    public void shutdown() {
        Timber.d("shutdownGssClient");
        // The base shutdown runs first, then the cached image, matrix, telestration relays and
        // organizer are dropped so nothing from this call carries into the next.
        super.shutdown();
        clearGiveHelpBitmap();
        resetPhotoTransformMatrix(false);
        telestrationCommunicator.clearAll();
        organizer = null;
    }

    public void freezeField(boolean shouldFreezeField) {
        if (shouldFreezeField) {
            // From schema 4 this sets freeze photo mode; below 4 it moves the use-photo state to
            // 1. If that fails while the session is not in photo mode, a state-0 photo event is
            // posted and the local video resumes when the camera is on.
            setPhotoMode(PhotoModes.PHOTO_MODE_FREEZE).addBlocks(new Callback<Object>() {
                @Override
                public Object cb(Object input) throws Exception {
                    return true;
                }
            }, new Errback() {
                @Override
                public Object eb(Throwable throwable) throws Exception {
                    Timber.e(throwable, "initiated freeze photo mode failed.");
                    if (sessionState != null && !sessionState.isPhotoMode()) {
                        sendPhotoResourceEvent(HLGssVideoManager.this, PhotoModes.PHOTO_MODE_FREEZE, true);
                    }
                    return false;
                }
            });
        } else {
            // Turning the freeze off always goes through the photo-mode command, whatever the
            // schema.
            updatePhotoMode(PhotoModes.PHOTO_MODE_OFF);
        }
    }

    public ARChannel getArChannel() {
        return arChannel;
    }

    public long getArMatrixUpdateTime() {
        return arMatrixUpdateTime;
    }

    public ARMetaData getArMetaData() {
        return arMetaData;
    }

    public Deferred getBrandingForCall() {
        // currently does nothing but succeed
        return gssClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return true;
            }
        });
    }

    public Context getContext() {
        // Requires setContext to have been called; returns null once the context has been
        // collected.
        return contextRef.get();
    }

    public CallProfile getCurrentCallProfile() {
        return currentCallProfile;
    }

    /**
     * These doc-sharing getters read straight from the session state, which must exist.
     */
    public int getDocSharingCurrentPageNumber() {
        return sessionState.getDocSharingCurrentPage();
    }

    public DocSharingModes getDocSharingMode() {
        return sessionState.getDocSharingMode();
    }

    public int getDocSharingTotalPages() {
        return sessionState.getDocSharingTotalPages();
    }

    public Bitmap getGiveHelpBitmap() {
        // Null when no image is cached.
        return giveHelpBitmap != null ? giveHelpBitmap.getValue() : null;
    }

    public Collection<GssStream> getHLStreams() {
        GssCallView c = getVideoStreamService();
        if (c != null) {
            // Falls back to an empty list when no video view exists.
            return c.getStreams();
        }

        return new ArrayList<>();
    }

    public String getHelperId() {
        if (sessionState != null) {
            return sessionState.getHelperId();
        }

        return null;
    }

    public CallEventListener getHlCallDelegate() {
        return hlCallDelegate;
    }

    public String getHostId() {
        return hostId;
    }

    public int getIndexOfParticipant(StateParticipant stateParticipant) {
        // -1 when the client is inactive or the participant is absent; the index refers to the
        // sorted list from getParticipants.
        if (isActive()) return getParticipants().indexOf(stateParticipant);

        return -1;
    }

    public float[] getInvertedPhotoTransformationMatrix() {
        return invertedPhotoTransformationMatrix;
    }

    public StateParticipant getLocalParticipant() {
        return localParticipant;
    }

    public RoleType getLocalRoleType() {
        if (sessionState == null || localParticipant == null) {
            // Before the join, or before the local participant is known, the role defaults to
            // FACE_TO_FACE.
            return RoleType.FACE_TO_FACE;
        }

        return sessionState.getLocalRoleType(localParticipant.getParticipantId());
    }

    public PhotoLockManager getLockManager() {
        return lockManager;
    }

    public int getMaxParticipantsAllowed() {
        if (sessionState != null) {
            return sessionState.getMaxParticipantAllowed();
        }

        // Falls back to 3 before any session state exists.
        return 3;
    }

    public String getObserverId() {
        if (sessionState != null) {
            return sessionState.getObserverId();
        }

        // Gives an empty string rather than null without state, unlike getHelperId and
        // getReceiverId.
        return "";
    }

    public StateParticipant getParticipantFromId(String participantId) {
        if (sessionState != null) {
            return sessionState.getStateParticipants().get(participantId);
        }

        return null;
    }

    public List<ParticipantRenderInfo> getParticipantStreams(int startIndex, int count) {
        try {
            // A start index beyond the participant list yields an empty list instead of an
            // exception.
            return participantStreamManager.selectParticipants(startIndex, count);
        } catch (IndexOutOfBoundsException e) {
            return new ArrayList<>();
        }
    }

    public List<StateParticipant> getParticipants() {
        if (isActive()) {
            // Copies the map values and sorts them by StateParticipant's natural order, so callers
            // get an order that does not depend on map iteration; the list is empty while the
            // client is inactive.
            ArrayList<StateParticipant> list = new ArrayList<>(sessionState.getStateParticipants().values());
            Collections.sort(list);
            return list;
        }

        return new ArrayList<>();
    }

    public float getPhotoScale() {
        return photoTransformationMatrix[0];  // x scale factor is on the diagonal from upper left, value is approximate graphical zoom
    }

    public float[] getPhotoTransformationMatrix() {
        // Returns a copy, so callers may change it without touching the stored matrix.
        return photoTransformationMatrix.clone();
    }

    public RectF getPhotoViewWindowSize(float maxHeight) {
        float ratio = computePhotoAspectRatio();

        // The width follows the computed aspect ratio at the given height: a ratio of 0.5625 with
        // maxHeight 1000 gives a 562.5 x 1000 rectangle.
        return new RectF(0, 0, ratio * maxHeight, maxHeight);
    }

    public String getReceiverId() {
        if (sessionState != null) {
            return sessionState.getReceiverId();
        }

        return null;
    }

    public SizeF getReceiverVideoSize() {
        String receiverId = getReceiverId();
        RenderableManager manager = RenderModel.getInstance().getRenderableManager();
        // Null when no renderable manager exists or the receiver has no renderable yet.
        if (manager != null) {
            Renderable r = manager.getRenderableFromParticipantId(receiverId);
            if (r != null) {
                return new SizeF(r.getWidth(), r.getHeight());
            }
        }

        return null;
    }

    public Organizer.RecordingPolicy getRecordingPolicy() {
        if (organizer != null) {
            return organizer.getRecordingPolicy();
        }

        // Without organizer data, recording counts as always off.
        return Organizer.RecordingPolicy.ALWAYS_OFF;
    }

    public Deferred getRecordingSettings() {
        // Returns null, not a Deferred, before a client exists; on success the returned organizer
        // is stored and passed on down the chain.
        if (gssClient == null) {
            return null;
        }

        Deferred deferred = gssClient.getRecordingSettings(token);
        deferred.addBlocks(new Callback<Organizer>() {
            @Override
            public Object cb(Organizer input) throws Exception {
                setOrganizer(HLGssVideoManager.this, input);

                return input;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable throwable) throws Exception {
                Timber.e("Error getting recording settings");
                return false;
            }
        });
        return deferred;
    }

    public List<StateParticipant> getRemoteParticipants() {
        ArrayList<StateParticipant> list = new ArrayList<>();
        // The local participant is left out by id; the list is empty while the local participant
        // is unknown.
        if (localParticipant != null) {
            for (StateParticipant participant : getParticipants()) {
                if (!TextUtils.equals(participant.getParticipantId(), localParticipant.getParticipantId())) {
                    list.add(participant);
                }
            }
        }

        Collections.sort(list);

        return list;
    }

    public Deferred getResources() {
        Deferred deferred = gssClient.getResources(token);
        // A success replaces storedResources; a failure is logged and rethrown.
        deferred.addBlocks(o -> storeResources(o), o -> onListResourcesError(o));
        return deferred;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public Deferred getState() {
        return gssClient.getState(token);
    }

    public StateRenderData getStateRenderData() {
        // One render entry is built for each sorted participant, and the result is null before the
        // state exists.
        StateRenderData renderData = null;
        if (sessionState != null) {
            ArrayList<StateRenderData.RenderParticipant> renderParticipants = new ArrayList<>();
            StateRenderData.RenderParticipant local = null;

            for (StateParticipant participant : getParticipants()) {
                // In face-to-face mode every entry is FACE_TO_FACE; otherwise the helper and
                // receiver ids from the state pick those two roles and everyone else is an
                // observer.
                RoleType role = getLocalRoleType() == RoleType.FACE_TO_FACE ? RoleType.FACE_TO_FACE :
                        Objects.equals(getHelperId(), participant.getParticipantId()) ? RoleType.HELPER :
                                Objects.equals(getReceiverId(), participant.getParticipantId()) ? RoleType.RECEIVER :
                                        RoleType.OBSERVER;
                boolean active = participant.isCameraOn();
                // In navigation mode, for example, even the helper's camera is rendered as
                // inactive.
                if (isDocSharing() && (!inMarkupMode() || role != RoleType.HELPER)) {
                    active = false;     // no camera in doc sharing except from the markup helper
                }

                StateRenderData.RenderParticipant stateRenderParticipant = new StateRenderData.RenderParticipant(
                        role,
                        participant.getParticipantId(),
                        participant.getOpenTokStreamId(),
                        active,
                        participant.isMirrorX(),
                        participant.isMirrorY()
                );
                // Needs the local participant; if none of the sorted participants matches its id,
                // local stays null.
                if (Objects.equals(participant.getParticipantId(), getLocalParticipant().getParticipantId())) {
                    local = stateRenderParticipant;
                }

                renderParticipants.add(stateRenderParticipant);
            }

            // The last flag marks whether a photo or document replaces the live video.
            renderData = new StateRenderData(local, renderParticipants, isPhotoMode() || isDocSharing());
        }

        return renderData;
    }

    public List<Resource> getStoredResources() {
        return Collections.unmodifiableList(storedResources);
    }

    public TelestrationRelay getTelestrationCommunicator() {
        return telestrationCommunicator;
    }

    public GssCallView getVideoStreamService() {
        return videoStreamService;
    }

    @Override
    public boolean gssClientStateBatchChanged(String senderId, String sessionId,
                                              String fromParticipantId,
                                              ArrayList<GssStateCommand> commands,
                                              String toParticipantId, int revisionId) {
        // Batches that arrive before gssSessionReady has created the queue are refused with false.
        Timber.d("gssClientStateBatchChanged: %s", commands.size());

        return stateChangeQueue != null &&
                stateChangeQueue.enqueueBatch(
                        senderId, sessionId,
                        fromParticipantId, commands,
                        toParticipantId, revisionId
                );
    }

    @Override
    public boolean gssClientStateChanged(String senderId, String sessionId,
                                         String toParticipantId,
                                         GssStateCommand command, int revisionId) {
        // Single commands are also refused while leaving or before the state exists; the queue
        // handles their ordering by revision.
        return sessionState != null &&
                !aborting &&
                stateChangeQueue != null &&
                stateChangeQueue.enqueueCommand(senderId, sessionId, toParticipantId, command, revisionId);
    }

    @Override
    public boolean gssHostChanged(String senderId,
                                  String sessionId,
                                  String hostParticipantId) {
        // Stores the new host and posts a plain update so participant lists redraw.
        hostId = hostParticipantId;
        postEvent(new ParticipantUpdatedEvent(), false);
        return true;
    }

    @Override
    public boolean gssParticipantMuted(String senderId, String sessionId,
                                       String mutedParticipantId,
                                       String muterParticipantId) {

        // Acts only when the local participant is the one muted, so the local participant must be
        // known. The mic is switched off only when a video view exists, but the muted event is
        // posted either way.
        if (getLocalParticipant().getParticipantId()
                .equals(mutedParticipantId)) {
            if (getVideoStreamService() != null) {
                setMicOn(false);
            }

            postEvent(new OnParticipantMutedEvent(), false);
        }

        return false;
    }

    @Override
    public boolean gssParticipantRejected(String senderId, String sessionId,
                                          String rejectingId, RejectedReason reason,
                                          String resourceUri, String resourceParams) {

        // The rejection concerns this client only when the sender id equals the resource URI.
        // Removal by a host or co-host ends the call as REMOVED_BY_HOST; any other reason is
        // reported as a failure with its text and the call is left with RECEIVER_DECLINED.
        if (senderId.equals(resourceUri)) {
            if (reason.equals(RejectedReason.REJECTED_BY_HOST_OR_COHOST)) {
                Timber.d("ANDRSDK-418 Handle participant removed event");
                handleCallEnded(CallEndReason.REMOVED_BY_HOST);
                return false;
            } else {
                Timber.d("andr-2061 gssParticipantRejected");
                hlCallDelegate.onCallFailed(reason.toString());
                leaveVideoSession(CallEndReason.RECEIVER_DECLINED);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean gssReceptionCancelled(String senderId, String sessionId,
                                         String participantId) {
        Timber.d("gssReceptionCanceled: %s", participantId);
        // Drops that participant's queued request.
        receptionManager.cancelRequest(participantId);
        return true;
    }

    @Override
    public boolean gssReceptionRequested(String senderId, String sessionId,
                                         ReceptionUser receptionUser) {

        Timber.d("gssClientReceptionRequested for user %s", receptionUser.getDisplayName());
        // Each request waits in the reception queue until allowReceptionUser or denyReceptionUser
        // answers it.
        receptionManager.enqueue(receptionUser);
        return true;
    }

    @Override
    public boolean gssSessionAlertMessage(String senderId,
                                          String sessionId,
                                          String messageId,
                                          int severity) {
        // The severity is not passed on; subscribers receive only the message id.
        EventBus.getDefault().post(new GssSessionAlertEvent(messageId));
        return true;
    }

    @Override
    public boolean gssSessionReady(String senderId, String sessionId,
                                   String gssSessionParticipantKey,
                                   GssSessionReadyInfo gssReadyInfo, String callId) {
        Timber.d("gssSessionReady");

        // The rest runs in the branding callback. The ready info and call id are stored first, so
        // isInCall turns true even if the client has gone inactive by then.
        getBrandingForCall().addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object input) throws Exception {
                HLGssVideoManager.this.readyInfo = gssReadyInfo;
                HLGssVideoManager.this.callId = callId;

                if (!isActive()) {
                    return null;
                }

                if (readyInfo == null) {
                    return null;
                }

                // Order matters: the state must be installed and the queue created at the ready
                // revision before participants are applied, because updateLocalParticipant syncs
                // locks against sessionState and handleCallReadyForVideo reads the participants.
                sessionState = gssReadyInfo.getState();
                // Downloads recorded for an earlier session no longer apply.
                HLGssVideoManager.getPendingResourceIds(HLGssVideoManager.this).clear();
                stateChangeQueue = new StateChangeQueue(HLGssVideoManager.this, gssReadyInfo.getRevision());

                for (Map.Entry<String, StateParticipant> en : sessionState.getStateParticipants().entrySet()) {
                    HLGssVideoManager.applyLocalParticipant(HLGssVideoManager.this, en.getValue());
                }

                HLGssVideoManager.onCallReadyForVideo(HLGssVideoManager.this, gssReadyInfo);
                CallEventListener del = HLGssVideoManager.getCallDelegate(HLGssVideoManager.this);
                del.onCallReady(HLGssVideoManager.this.getCallId());

                // A full state fetch follows at once; its result replaces sessionState and moves
                // the queue to the fetched revision through gssStateRefreshed.
                handleInvalidState();
                return null;
            }
        });

        return true;
    }

    @Override
    public boolean gssSessionVideoEnded(String senderId, String sessionId,
                                        String gssSessionParticipantKey) {
        // The server ending video ends the call locally with SESSION_ENDED.
        handleCallEnded(CallEndReason.SESSION_ENDED);
        return false;
    }

    @Override
    public boolean gssStateRefreshed(String senderId, String sessionId,
                                     GssSessionState sessionState, Integer revisionId) {
        Timber.d("gssStateRefreshed");

        // The old features are read before the state is replaced, so sessionState must already
        // exist; comparing sorted sets means a reordered but equal feature list does not post
        // FeaturesUpdatedEvent.
        TreeSet oldFeatures = new TreeSet(this.sessionState.getFeatures());
        DocSharingModes oldMode = this.sessionState.getDocSharingMode();
        this.sessionState = sessionState;
        // Each refreshed participant goes through updateLocalParticipant, which keeps only the one
        // matching this device.
        Maps.forEach(sessionState.getStateParticipants(), this::onParticipantRefreshed);

        TreeSet newFeatures = new TreeSet(sessionState.getFeatures());
        if (!oldFeatures.equals(newFeatures)) {
            postEvent(new FeaturesUpdatedEvent(sessionState.getFeatures(), new ArrayList<>()), false);
        }

        postEvent(new GssStateRefreshedEvent(oldMode), false);

        if (stateChangeQueue != null) {
            stateChangeQueue.resetToRevision(revisionId);
        }

        return false;
    }

    @Override
    public boolean gssStreamClosed(String senderId, String sessionId,
                                   String streamId, String streamName) {
        // Stream open, close and data messages all go to the telestration relay, which decides the
        // return value.
        return telestrationCommunicator.onPeerLeft(senderId, sessionId, streamId, streamName);
    }

    @Override
    public boolean gssStreamMessage(String senderId, String sessionId,
                                    Integer reserved, Object[] data, InputStream streamData) {
        return telestrationCommunicator.onRelayData(senderId, sessionId, reserved, data, streamData);
    }

    @Override
    public boolean gssStreamRequested(String senderId, String sessionId,
                                      String streamId, String streamName) {
        return telestrationCommunicator.onPeerJoined(senderId, sessionId, streamId, streamName);
    }

    @Override
    public void handleInvalidState() {
        // don't hammer
        if (!invalidStateHandling) {
            invalidStateHandling = true;
            // Success goes through onStateRefreshed into gssStateRefreshed; both outcomes clear
            // the flag so a later invalid state can fetch again.
            gssClient.getState(token)
                    .addBlocks(this::onStateRefreshed, this::onInvalidStateFailed);
        }
    }

    @Override
    public void handleStateChange(String senderId, String sessionId,
                                  String toParticipantId, GssStateCommand command,
                                  int revisionId) {

        Timber.d("ANDRSDK-374 gssClientStateChanged with revisionId: %s\n%s", revisionId, command);
        // AR telestration is sampled before and after the command so ArEnabledChangedEvent fires
        // only when the command toggles it; a switch to THREE_D reads false then true and posts
        // true.
        boolean before = isArTelestrationEnabled();
        sessionState.applyGssStateCommand(this, senderId, sessionId, toParticipantId, command, revisionId);
        boolean after = isArTelestrationEnabled();
        if (before != after) {
            postEvent(new ArEnabledChangedEvent(after), false);
        }
    }

    public boolean hasCurrentDocSharingPage() {
        boolean hasPage = false;
        if (sessionState != null) {
            // If the current page has no entry and is page 0, page 1 is used instead.
            DocSharingPageInfo currentPageInfo =
                    sessionState.getDocSharingPages()
                            .get(getDocSharingCurrentPageNumber());

            if (currentPageInfo == null && getDocSharingCurrentPageNumber() == 0) {
                currentPageInfo = sessionState.getDocSharingPages().get(1);
            }

            if (currentPageInfo != null) {
                try {
                    // True only when the cached image came from that page's resource; with no
                    // cached image the key lookup throws, is caught, and the result stays false.
                    hasPage = TextUtils.equals(giveHelpBitmap.getKey(), currentPageInfo.getResourceId());
                } catch (NullPointerException e) {
                    Timber.e(e, "andr-1269 npe on mCurrentResource");
                }
            }
        }

        return hasPage;
    }

    public boolean inMarkupMode() {
        return sessionState.getDocSharingMode() == DocSharingModes.MARKUP_MODE;
    }

    public boolean inNavigationMode() {
        return sessionState.getDocSharingMode() == DocSharingModes.NAVIGATION_MODE;
    }

    /**
     * Ar drawing is available if the feature flag has been turned on. The
     * receiver must also be present with an AR capable camera
     */
    public boolean isArTelestrationAvailable() {
        if (!isTelestrationOnFieldEnabled()) {
            return false;
        }

        StateParticipant participant = getParticipantFromId(getReceiverId());
        if (participant != null) {
            return participant.getCameraType().isArCamera();
        }

        return false;
    }

    /**
     * AR drawing state monitored via gss
     */
    public boolean isArTelestrationEnabled() {
        // Reads the state directly, so it must not be called before the session state exists.
        return getGssSessionState().getSessionTelestrationMode() == SessionTelestrationMode.THREE_D;
    }

    public boolean isCameraControlsAvailable() {
        // Decision order: a camera_disabled permission or a missing camera permission gives false;
        // observers get false; receivers need schema 3 or higher and, outside face-to-face,
        // neither photo mode nor doc sharing; helpers lose the controls only in navigation mode;
        // any other role keeps them.
        HLGssVideoManager mgr = HLGssVideoManager.getInstance();
        if (mgr.isCameraDisabled() || !PermissionsUtil.checkCameraPermission(getContext())) {
            return false;
        } else {
            if (getLocalRoleType() == RoleType.OBSERVER) {
                return false;
            }
            if (getLocalRoleType() == RoleType.RECEIVER) {
                return mgr.getSchema() >= 3 && isCameraControlEligible(getLocalRoleType());
            } else if (getLocalRoleType() == RoleType.HELPER) {
                return !mgr.inNavigationMode();
            } else {
                // Face to Face, always on.
                return true;
            }
        }

    }

    public boolean isCameraDisabled() {
        if (joinResponse == null) {
            return false;
        }

        return joinResponse.hasExtraPermission("camera_disabled");
    }

    public boolean isConnectedToGss() {
        // A NullClient counts as not connected even though the field is set.
        return gssClient != null && !(gssClient instanceof NullClient);
    }

    public boolean isCurrentUserDocSharingPresenter() {
        boolean isPresenter = false;
        if (sessionState != null) {
            // Needs the local participant once the state exists.
            isPresenter = TextUtils.equals(sessionState.getDocSharingPresenterParticipantId(),
                    localParticipant.getParticipantId());
        }
        return isPresenter;
    }

    public boolean isDocSharing() {
        return sessionState != null && localParticipant != null
                && sessionState.getDocSharingMode() != DocSharingModes.DOC_SHARING_OFF;
    }

    public boolean isDocSharingEnabled() {
        return sessionState != null && sessionState.isDocSharingEnabled();
    }

    public boolean isFaceToFaceModeDisabled() {
        if (joinResponse == null) {
            return false;
        }

        return joinResponse.hasExtraPermission("face_to_face_mode_disabled");
    }

    public boolean isFirstFrameReceived() {
        return firstFrameReceived;
    }

    public boolean isFreezing() {
        // Freezing exists only below schema 4; from schema 4 on this always reads false.
        return getSchema() < 4 && frozenState == FrozenState.FREEZING;
    }

    public boolean isFrozen() {
        return sessionState != null && sessionState.isFrozen();
    }

    public boolean isGhopEnabled() {
        return sessionState != null && sessionState.isGiveHelpOnPhotoEnabled();
    }

    public boolean isInCall() {
        // Depends on ready info having arrived, not on the client being connected.
        return readyInfo != null;
    }

    public boolean isLocalCameraOn() {
        return isStateParticipantCameraOn(localParticipant);
    }

    public boolean isLocalHasLock(PhotoLockType lockType) {
        // The local participant is looked up among the lock holders by equality.
        return lockManager.getLockHolders(lockType).contains(getLocalParticipant());
    }

    public boolean isLocalParticipantOrganizer() {
        if (organizer != null) {
            // Compares the text forms of both user ids.
            return TextUtils.equals(String.valueOf(localParticipant.getUserId()),
                    String.valueOf(organizer.getUserId()));
        }

        return false;
    }

    public boolean isMicPermissionChecked() {
        return micPermissionChecked;
    }

    public boolean isPanZoomOnPhotoEnabled() {
        return sessionState != null && sessionState.isPanZoomOnPhotoEnabled();
    }

    public boolean isParticipantCameraOn(String participantId) {
        boolean isOn = false;
        if (participantId != null) {
            StateParticipant participant = getParticipantFromId(participantId);
            if (participant != null) {
                isOn = participant.isCameraOn();
            }
        }

        return isOn;
    }

    public boolean isPhotoMode() {
        return sessionState != null && localParticipant != null && sessionState.isPhotoMode();
    }

    public boolean isRecordingEnabled() {
        return sessionState != null && sessionState.isRecordingEnabled();
    }

    public boolean isStateParticipantCameraOn(StateParticipant participant) {
        // During doc sharing only the helper in markup mode counts as camera-on; in photo mode the
        // receiver's camera counts as off; otherwise the participant's own flag decides.
        if (isDocSharing()) {
            if (!inMarkupMode() || !participant.getParticipantId().equals(getHelperId())) {
                return false;
            }
        }

        if (isPhotoMode() && participant.getParticipantId().equals(getReceiverId())) {
            return false;
        }

        return participant.isCameraOn();
    }

    public boolean isTelestrationOnFieldEnabled() {
        return sessionState != null && sessionState.isTelestrationOnFieldEnabled();
    }

    public Deferred getReceptionList() {
        return gssClient.receptionList(token);
    }

    public Deferred leave() {
        Timber.d("andr-2086 leave");
        micPermissionChecked = false;

        if (gssClient == null) {
            return null;
        }

        // Only the first call of a leave does anything; later calls return null while aborting
        // stays set.
        if (aborting) {
            return null;
        }

        aborting = true;
        final Timer timer = new Timer();
        final TimerTask shutdownTask = new TimerTask() {
            @Override
            public void run() {
                shutdown();
            }
        };

        // With a token the server leave is sent and, on success or failure, shutdown runs 1000 ms
        // later on the Timer; without a token shutdown is just scheduled. Only the token path
        // returns a Deferred.
        if (token != null) {
            Deferred deferred = leaveSession();
            deferred.addBlocks(o -> scheduleLeaveRetry(timer, shutdownTask, o), t -> onLeaveError(timer, shutdownTask, t));
            return deferred;
        } else {
            gssClient.runBlock(new BasicBlock() {
                @Override
                public Object run() throws Exception {
                    timer.schedule(shutdownTask, 1000);
                    return true;
                }
            });
        }
        return null;
    }

    public void leaveVideoSession(CallEndReason closeReason) {
        leave();

        // Per-call state is reset only while session auth exists, so a second call after it was
        // cleared touches only the reception queue. The view is refreshed, the frame and stream
        // flags reset, the reconnect timer cancelled, the auth dropped, and the queue emptied and
        // detached.
        if (sessionAuth != null) {
            if (videoStreamService != null) {
                videoStreamService.refreshView();
            }

            firstFrameReceived = false;
            giveUpOnStreamError = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
            sessionAuth = null;

            if (stateChangeQueue != null) {
                stateChangeQueue.reset(0);
                stateChangeQueue.setListener(null);
                stateChangeQueue = null;
            }
        }

        receptionManager.clearQueue();
    }

    public void leaveVideoSessionFromApp(CallEndReason closeReason) {
        Timber.d("andr-2086 leaveVideoSessionFromApp");
        // Prints the caller's stack to standard error, showing which path ended the call.
        Thread.dumpStack();
        // Leaves only when a call is ready or a real client is connected; the sticky
        // CallFinishedEvent also reaches screens that subscribe later.
        if (isInCall() || isConnectedToGss()) {
            Timber.d("andr-2086 leaveVideoSessionFromApp actually leave");
            leaveVideoSession(closeReason);

            EventBus.getDefault().postSticky(new CallFinishedEvent(closeReason));
        }
    }

    public void leaveVideoSessionFromInCallActivity(final CallEndReason closeReason, boolean endCallForAll) {
        Timber.d("andr-2061 leaveVideoSessionFromInCallActivity");

        Deferred endTask;
        // With endCallForAll the server is asked to end the call for everyone; otherwise the chain
        // starts with an immediate TRUE.
        if (endCallForAll) {
            endTask = gssClient.participantEndCall(token);
            endTask.addBlocks(HLGssVideoManager::returnFalse, HLGssVideoManager::ignoreLeaveError);
        } else {
            endTask = gssClient.runBlock(() -> succeed());
        }

        endTask.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(Boolean input) throws Exception {
                // The local leave, the delegate notice and the exit event run only when the chain
                // carries true.
                if(input) {
                    leaveVideoSession(closeReason);

                    if (getCallDelegate(HLGssVideoManager.this) != null) {
                        getCallDelegate(HLGssVideoManager.this).onCallEnded(new CallFinishedEvent(closeReason));
                    }

                    String reason = getEndReasonText(HLGssVideoManager.this, closeReason);
                    if (getCallId() != null) {
                        // Sends the call id with the readable end reason from endReasonText.
                        HLClient.getInstance().getHLGaldrClient().sendCallExitedEvent(getCallId(), reason);
                    }
                }

                return true;
            }
        });
    }

    public void localFieldPaused(boolean paused) {
        // Task field paused
        updateState(sessionState.buildUpdatePenOnlyCommand(paused));
    }

    public Deferred muteParticipant(String participantId) {
        Deferred deferred = gssClient.participantMute(token, participantId);
        // Success passes the server result through unchanged; failures are rethrown.
        deferred.addBlocks(HLGssVideoManager::passThrough, HLGssVideoManager::propagateMuteError);
        return deferred;
    }

    @Override
    public void onAnchorsUpdated(ARCamera camera, Collection<Anchor> trackedAnchors) {
        TelestrationManager.getInstance().getTelestrationModel().onAnchorsUpdated(
                camera,
                trackedAnchors
        );
    }

    @Override
    public void onCameraStatusChanged(ARCamera arCamera, TrackingState trackingState, TrackingFailureReason trackingFailureReason) {
        // The handling moves onto the main looper, whatever thread reports the change.
        new Handler(Looper.getMainLooper()).post(() -> onTrackingStateChanged(trackingState));
    }

    @Override
    public void onDisabledFeaturesChanged() {
        Timber.d("onDisabledFeaturesChanged");
        postEvent(new DisabledFeaturesUpdatedEvent(getGssSessionState().getDisabledFeatures()), false);
    }

    @Override
    public void onDocSharingChanged(String senderId, DocSharingModes oldMode) {
        Timber.d("andr-1258 onDocSharingChanged and current page: %s", sessionState.getDocSharingCurrentPage());
        // Lock states are resynced on every doc-sharing change; the page and the event follow only
        // if doc sharing was on before or is on now.
        lockManager.syncLockStates(sessionState, localParticipant.getParticipantId());

        if (oldMode != DocSharingModes.DOC_SHARING_OFF || getDocSharingMode() != DocSharingModes.DOC_SHARING_OFF) {
            showAppropriateDocSharingPage();
            EventBus.getDefault().post(new DocSharingChangedEvent());

        }
    }

    @Override
    public void onDocSharingCurrentPageChanged(String senderId, int currentPage) {
        Timber.d("andr-1260 onDocSharingCurrentPageChanged: %s", getDocSharingCurrentPageNumber());

        EventBus.getDefault().post(new DocSharingCurrentPageChangedEvent());
    }

    @Override
    public void onDocSharingModeChanged(String senderId, DocSharingModes oldMode) {
        // newMode is read after the state applied the change, while oldMode is the value from
        // before it.
        DocSharingModes newMode = sessionState.getDocSharingMode();

        Timber.d("andr-1260 onDocSharingModeChanged oldMode: " + oldMode
                + " currentMode: " + newMode + " FROM: " + senderId);

        // delete local telestration when any mode change happens
        TelestrationManager.getInstance().getTelestrationModel().clear();

        // render telestrations sent from gss
        drawTelestrationFromState();

        EventBus.getDefault().post(new DocSharingModeChangedEvent(oldMode));

        // run show page after we have changed doc sharing mode
        if (newMode == DocSharingModes.MARKUP_MODE) {
            // The matrix is taken from the state before the page is shown, so markup opens at the
            // shared pan and zoom.
            setPhotoTransformMatrixFromGSS();
            showAppropriateDocSharingPage();
        }
    }

    @Override
    public void onDocSharingPageChanged(String senderId, int page) {
        Timber.d("andr-1260 onDocSharingPageChanged: %s", page);
        // Only non-presenters load the page here.
        if (!isCurrentUserDocSharingPresenter()) showAppropriateDocSharingPage();
    }

    @Override
    public void onDocSharingPagesChanged(String senderId,
                                         SparseArray<DocSharingPageInfo> docSharingPage) {
        Timber.d("andr-1260 onDocSharingPagesChanged");

    }

    @Override
    public void onDocSharingParticipantPageShowingChanged(String senderId, Map<String, Integer> docSharingParticipantPageShowing) {
        Timber.d("andr-1260 onDocSharingParticipantPageShowingChanged");
    }

    @Override
    public void onDocSharingParticipantPageShowingUpdated(String senderId, String participantId) {
        Timber.d("andr-1260 onDocSharingParticipantPageShowingUpdated: " +
                participantId + " from: " + senderId);
        showAppropriateDocSharingPage();
    }

    @Override
    public void onDocSharingPresenterChanged(String senderId, String presenterId) {

    }

    @Override
    public void onDocSharingTotalPagesChanged(String senderId, int oldPages) {
        Timber.d("andr-1258 onDocSharingTotalPagesChanged");

    }

    @Override
    public void onDocSharingUuidChanged(String senderId, String oldUuid) {
    }

    @Override
    public void onFeaturesChanged(List<Feature> features) {
        Timber.d("onFeaturesChanged");
        postEvent(new FeaturesUpdatedEvent(getGssSessionState().getFeatures(), features), false);
    }

    @Override
    public void onFirstFrameReceived() {
        // A first frame resets the give-up flag and cancels the reconnect timer, which also
        // recomputes the AR channel.
        firstFrameReceived = true;
        giveUpOnStreamError = false;
        cancelReconnectTimer();
        postEvent(new FirstFrameReadyEvent(), false);
    }

    @Override
    public void onFreezeChanged() {
        Timber.d("onFreezeChanged: %s" , sessionState.isFrozen());
        // Below schema 4 the local frozenState mirrors the state; from 4 on it is left unchanged.
        if (getSchema() < 4)
            frozenState = isFrozen() ? FrozenState.FROZEN : FrozenState.NOT_FROZEN;

        RoleType role = sessionState.getLocalRoleType(localParticipant.getParticipantId());
        // Helpers and observers are told the task field froze. A receiver is asked to freeze its
        // local field only when a subscriber exists, and then the use-photo state moves to 2.
        if (role == RoleType.HELPER || role == RoleType.OBSERVER) {
            EventBus.getDefault().post(new CallDidFreezeTaskFieldEvent(this, sessionState.isFrozen()));
        } else if (role == RoleType.RECEIVER) {
            if (EventBus.getDefault().hasSubscriberForEvent(CallWantsToFreezeLocalFieldEvent.class)) {
                EventBus.getDefault().post(new CallWantsToFreezeLocalFieldEvent(this, sessionState.isFrozen()));
                updateUsePhotoState(2);
            } else {
                Timber.d("andr-1113 no listener for freeze");
            }
        }
    }

    @Override
    public boolean onGssClientConnected() {
        // A connect that lands during a leave shuts the client down.
        if (aborting) {
            Timber.d(">>>>>>> onGssClientConnected we are aborting");
            shutdown();
            return true;
        }
        Timber.d(">>>>>>> onGssClientConnected");
        // Streams and relays from an earlier connection are cleared before authenticating; this
        // needs sessionAuth, the call and a context for the device id.
        gssClient.closeAllStreams();
        telestrationCommunicator.clearAll();
        authenticateSession(sessionAuth.getGssToken(), call.getUserToken(), Util.getDeviceId(getContext()));
        return true;
    }

    @Override
    public boolean onGssClientProtocolError(String data) {
        // Any protocol error data gives false.
        return false;
    }

    @Override
    public void onParticipantAdded(StateParticipant participant) {
        Timber.d(">>>>>>> participantAdded: %s", participant.getName());
        // The added participant may be this device's own; updateLocalParticipant adopts it only on
        // a device-id match. Relays are then requested, the AR channel recomputed and audio
        // subscriptions updated for its stream id.
        updateLocalParticipant(participant);

        EventBus.getDefault().post(new ParticipantAddedEvent(participant));
        telestrationCommunicator.maybeRequestRelay(participant.getParticipantId(), true);
        updateARChannel();
        participantStreamManager.onParticipantAudioChanged(participant.getOpenTokStreamId());
    }

    @Override
    public void onParticipantArCapableChanged(String senderId, boolean isArCapable) {
        String name = "";
        try {
            // The name is looked up only for logging; a missing participant leaves it empty.
            name = Objects.requireNonNull(getGssSessionState().getStateParticipants().get(senderId)).getName();
        } catch (Exception e) {
        }
        Timber.d("andrsdk-282 onParticipantArCapableChanged: " +
                isArCapable + " " + name);
    }

    @Override
    public void onParticipantAvatarUrlChanged(String senderId, String oldAvatarUrl) {
    }

    @Override
    public void onParticipantCameraOnOffChanged(String senderId, boolean isOn) {
        if (localParticipant != null) {
            // Only the local participant's own change pauses or resumes the local view, and never
            // for an observer; every change is still posted and pushed to the view.
            if (TextUtils.equals(senderId, localParticipant.getParticipantId())) {
                if (getLocalRoleType() != RoleType.OBSERVER && videoStreamService != null) {
                    //Localize what happens to us for the local user
                    if (isOn)
                        enableVideo();
                    else
                        disableVideo();
                }
            }

            EventBus.getDefault().post(
                    new CameraOnOffEvent(
                            Objects.equals(localParticipant.getParticipantId(), senderId), isOn));

            StateParticipant p = getParticipantFromId(senderId);
            if (p != null) {
                GssCallView callView = videoStreamService;
                if (callView != null) {
                    callView.updateParticipant(p, p.getOpenTokStreamId());
                }
            }
        }
    }

    @Override
    public void onParticipantCameraTypeChanged(String senderId, CameraType type) {
        String name = "";
        try {
            name = Objects.requireNonNull(getGssSessionState().getStateParticipants().get(senderId)).getName();
        } catch (Exception e) {
        }
        Timber.d("andrsdk-282 onParticipantCameraTypeChanged: " +
                type + " " + name);
        // The buffer ring is rechosen and all relays are requested again.
        updateVideoBufferRing();
        telestrationCommunicator.requestAllRelays();
    }

    @Override
    public void onParticipantDeleted(StateParticipant participant) {
        Timber.d("deleted participant: %s", participant.getName());

        EventBus.getDefault().post(new ParticipantDeletedEvent(participant));
        updateARChannel();
    }

    @Override
    public void onParticipantIsCoHostChanged(String senderId, boolean hostChanged) {
        Timber.d("onParticipantIsCoHostChanged");
        postEvent(new ParticipantUpdatedEvent(), false);
    }

    @Override
    public void onParticipantJoinedAtChanged(String senderId, Double oldJoinedAt) {

    }

    @Override
    public void onParticipantMicOnChanged(String senderId, boolean joinedAt) {
        Timber.d("onParticipantMicOnChanged");
        postEvent(new ParticipantUpdatedEvent(), false);
    }

    @Override
    public void onParticipantMirrorXChanged(String senderId, boolean mirrorX) {

        EventBus.getDefault().post(new ParticipantImageMirrorXEvent(senderId, mirrorX));

        StateParticipant updatedPt = getParticipantFromId(senderId);
        if (updatedPt != null) {
            GssCallView callView = videoStreamService;
            if (callView != null) {
                callView.updateParticipant(updatedPt, updatedPt.getOpenTokStreamId());
            }
        }
    }

    @Override
    public void onParticipantMirrorYChanged(String senderId, boolean mirrorY) {

        EventBus.getDefault().post(new ParticipantImageMirrorYEvent(senderId, mirrorY));

        StateParticipant updatedPt = getParticipantFromId(senderId);
        if (updatedPt != null) {
            GssCallView callView = videoStreamService;
            if (callView != null) {
                callView.updateParticipant(updatedPt, updatedPt.getOpenTokStreamId());
            }
        }
    }

    @Override
    public void onParticipantStatusChanged(String senderId, String status) {
        Timber.d("andrsdk-341 participant status changed\nid: %s\nstatus: %s", senderId, status);
        // Becoming active, in any letter case, triggers a relay request; other statuses are only
        // logged.
        if (status.equalsIgnoreCase("active")) {
            telestrationCommunicator.maybeRequestRelay(senderId, true);
        }
    }

    @Override
    public void onParticipantStreamIdChanged(String senderId, String oldStreamId) {
        Timber.d("andrsdk-393 setOpenTokStreamId: " +
                oldStreamId +
                " for " +
                senderId);

        EventBus.getDefault().post(new ParticipantStreamChangedEvent());
        participantStreamManager.onParticipantJoined(oldStreamId);

        StateParticipant pt = getParticipantFromId(senderId);

        if (pt != null) {
            GssCallView callView = videoStreamService;
            if (callView != null) {
                callView.updateParticipant(pt, pt.getOpenTokStreamId());
            }
        }
    }

    @Override
    public void onParticipantTitleChanged(String senderId, String oldTitle) {

    }

    @Override
    public void onParticipantUpdated(StateParticipant participant) {
        Timber.d("onParticipantUpdated");
        updateARChannel();
    }

    @Override
    public void onParticipantVideoProfileChanged(String senderId, Integer oldVideoProfile) {

    }

    @Override
    public void onPhotoArMetaDataChanged(String senderId,
                                         PhotoArMetaData photoArMetaData) {


        // Receivers ignore metadata from the state; other roles adopt it when ARMetaData.from
        // yields a value, which also stamps arMatrixUpdateTime.
        if (getLocalRoleType() != RoleType.RECEIVER) {
            ARMetaData metaData = ARMetaData.from(photoArMetaData);
            if (metaData != null) {
                setArMetaData(metaData);
            }
        }
    }

    @Override
    public void onPhotoLockAcquired(String userId, PhotoLockType lockType) {
        StateParticipant participant = sessionState.getStateParticipants().get(userId);
        EventBus.getDefault().post(new PhotoLockAcquiredEvent(participant, lockType));
        // When someone else takes the pan-zoom lock, any local pan-zoom session ends; the local
        // participant's own acquisitions and other lock types change nothing.
        if (!Objects.equals(participant, getLocalParticipant())) {
            if (lockType == PhotoLockType.PAN_ZOOM) {
                lockManager.endCurrentSession(true);
            }
        }
    }

    @Override
    public void onPhotoLockReleased(String userId, PhotoLockType lockType) {
        StateParticipant participant = sessionState.getStateParticipants().get(userId);
        EventBus.getDefault().post(new PhotoLockReleasedEvent(participant, lockType));
    }

    @Override
    public void onPhotoModeChanged() {
        lockManager.syncLockStates(sessionState, localParticipant.getParticipantId());
        // OFF falls into the empty default, so only leaving photo mode resets the matrix and ends
        // the lock session.
        switch (sessionState.getPhotoMode()) {
            case PHOTO_MODE_OFF:
                resetPhotoTransformMatrix(false);
                lockManager.endCurrentSession(true);
            default:
        }
    }

    @Override
    public void onPhotoTransformMatrixChanged(String senderId, float[] newTransformationMatrix) {
        // ignore updates sent by the local participant
        if (TextUtils.equals(senderId, getLocalParticipant().getParticipantId())) {
            return;
        }
        Timber.d("updating transformation matrix");
        setPhotoTransformationMatrix(newTransformationMatrix);
    }

    @Override
    public void onRoleModeChanged(boolean sharedModeChanged) {
        // In face-to-face mode any held lock session ends without propagating; the role event is
        // posted for every role change.
        RoleType role = sessionState.getLocalRoleType(localParticipant.getParticipantId());
        if (role == RoleType.FACE_TO_FACE) {
            // dropping a lock here
            lockManager.endCurrentSession(false);
        }

        EventBus.getDefault().post(new CallDidChangeRolesEvent(this, role, sharedModeChanged));
    }

    @Override
    public void onScreenCaptured(Bitmap bitmap) {
        // Off the main thread the delegate is reached through a main-looper post; on it, the
        // delegate is called directly.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> notifyScreenCaptured(bitmap));
        } else {
            hlCallDelegate.onScreenCaptured(bitmap);
        }
    }

    @Override
    public void onSessionArTrackingStatusChanged(String senderId, SessionArTrackingStatus status) {
        Timber.d("andrsdk-252 onSessionArTrackingStatusChanged %s", status);
        // A participant's own status update is not posted back to it.
        if (!getLocalParticipant().getParticipantId().equals(senderId)) {
            postEvent(new SessionArTrackingStatusChangedEvent(status), false);
        }
    }

    @Override
    public void onSessionTelestrationModeChanged(String senderId, SessionTelestrationMode status) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged me: %s messagepid: %s, mode: %s",
                getLocalParticipant().getParticipantId(), senderId, status);
        postEvent(new SessionTelestrationModeChangedEvent(status), false);
    }

    @Override
    public void onStreamCreated(String streamId) {
        // After a new local stream, mirror X is set to true first; the new stream id is sent only
        // when that update succeeds.
        updateMirrorX().addBlocks(o -> onStreamIdSet(streamId, o),
                error -> onStreamIdError(error));
    }

    @Override
    public void onStreamDestroyed() {
        // no op
    }

    @Override
    public void onStreamDropped(String arg0) {
    }

    @Override
    public void onStreamError(String arg0) {
        // Before the reconnect timer fires, errors reconnect; after it, with no first frame in
        // between, the call ends with OT_ERROR.
        if (giveUpOnStreamError) {
            Timber.d("fwd - got a stream error, will give up");
            endCallWithError(arg0);
        } else {
            Timber.d("fwd - got a stream error, will attempt to reconnect");
            reconnectToOpenTok();
        }
    }

    @Override
    public void onStreamReceived(GssStream gssStream) {
        Timber.d("andrsdk-410 onStreamReceived");
        // Streams without a second stream id are ignored.
        if (!TextUtils.isEmpty(gssStream.getStreamId2())) {
            postEvent(new ParticipantStreamReceivedEvent(), false);
            participantStreamManager.onParticipantChanged(gssStream.getStreamId2());
        }
    }

    @Override
    public void onTelestrationChanged(String senderId, boolean clear) {
        Timber.d("redrawing telestration");
        TelestrationManager.getInstance().redraw(senderId, sessionState.getTelestration(), clear);
    }

    @Override
    public void onTelestrationCleared(String participantId) {
        // please make sure state participant has been assigned before you try to clear telestration
        if (localParticipant != null && !Objects.equals(participantId, localParticipant.getParticipantId())) {
            TelestrationManager.getInstance().getTelestrationModel().clear();
        }
    }

    @Override
    public void onTelestrationDeleted(String senderId, String telestrationId) {
        TelestrationManager.getInstance().deleteTelestration(senderId, telestrationId);
    }

    @Override
    public void onTelestrationDepthChanged(float value) {
        TelestrationManager.getInstance().getDepthManager().setZIndexFromGss(value);
    }

    @Override
    public void onUsePhotoStateChanged(PhotoModes oldPhotoMode) {
        // Each use-photo step from 0 to 5 is handled together with the current photo mode. In
        // freeze, receivers react at 1 and 2 and helpers download at 3; in GHoP the non-initiator,
        // non-observer participant claims 3 at state 2 and downloads. Downloads go through
        // downloadResourceAndProceed, which advances only if the state has not moved on.
        lockManager.syncLockStates(sessionState, localParticipant.getParticipantId());

        PhotoModes currentPhotoMode = sessionState.getPhotoMode();
        String resourceId = sessionState.getUsePhotoResourceId();

        Timber.d("andrsdk-147 use_photo_state: %s", sessionState.getUsePhotoState());

        // The local user is the initiator when its user id matches the state's initiator.
        boolean isInitiator =
                TextUtils.equals((CharSequence) localParticipant.getUserId(), sessionState.getUsePhotoInitiator());

        Deferred deferred;

        // use photo states are numbered 0 (none) to 5 (displaying)
        switch (sessionState.getUsePhotoState()) {
            case 0:
                // At state 0 after freeze or GHoP, any lock is dropped and a state-0 photo event
                // lets video resume; for every old mode the matrix and the cached image are
                // cleared.
                switch (oldPhotoMode) {
                    case PHOTO_MODE_FREEZE:
                    case PHOTO_MODE_GHOP:
                        // drop a possible lock
                        lockManager.endCurrentSession(false);
                        postPhotoResourceEvent(oldPhotoMode, isInitiator);
                        break;
                    default:
                        // no op
                }

                resetPhotoTransformMatrix(false);
                clearGiveHelpBitmap();
                break;
            case 1:
                switch (currentPhotoMode) {
                    case PHOTO_MODE_FREEZE:
                        if (getLocalRoleType() == RoleType.RECEIVER) {
                            onFreezeChanged();
                        }
                        postEvent(new PhotoResourceEvent(currentPhotoMode, 1, isInitiator), false);
                        break;
                    case PHOTO_MODE_GHOP:
                        postEvent(new PhotoResourceEvent(currentPhotoMode, 1, isInitiator), false);
                        break;
                    default:
                        // no op
                }
                break;
            case 2:
                switch (currentPhotoMode) {
                    case PHOTO_MODE_FREEZE:
                        if (getLocalRoleType() == RoleType.RECEIVER) {
                            onFreezeChanged();
                        }
                        postEvent(new PhotoResourceEvent(currentPhotoMode, 2, isInitiator), false);
                        break;
                    case PHOTO_MODE_GHOP:
                        postEvent(new PhotoResourceEvent(currentPhotoMode, 2, isInitiator), false);
                        if (!isInitiator
                                && getLocalRoleType() != RoleType.OBSERVER) {
                            Timber.d("onUsePhotoState 2 and resource: %s", resourceId);
                            // State 3 is claimed first and the download starts in its callback;
                            // downloadPhotoResource skips it if that resource is already
                            // downloading.
                            updateUsePhotoState(3)
                                    .addCallback(o -> downloadPhotoResource(resourceId, o));
                        }
                        break;
                    default:
                        // no op
                }
                break;
            case 3:
                switch (currentPhotoMode) {
                    case PHOTO_MODE_FREEZE:
                        if (getLocalRoleType() == RoleType.HELPER) {
                            downloadResourceAndProceed(3, 4, resourceId);
                        }
                        break;
                    case PHOTO_MODE_GHOP:
                        if (!isInitiator && getLocalRoleType() != RoleType.OBSERVER
                                && !pendingResourceIds.contains(resourceId)) {
                            Timber.d("ANDR-847 onUsePhotoState 3 and resource: %s", resourceId);
                            Timber.d("We disconnected before downloading the resource");
                            downloadResourceAndProceed(3, 4, resourceId);
                        }
                        break;
                    default:
                        // no op
                }
                break;
            case 4:
                switch (currentPhotoMode) {
                    case PHOTO_MODE_FREEZE:
                        // At state 4 in freeze, a receiver with its camera on pauses its video,
                        // and an initiator coming from another photo mode resets the matrix and
                        // propagates it.
                        if (getLocalRoleType().equals(RoleType.RECEIVER) && isLocalCameraOn() && videoStreamService != null) {
                            disableVideo();
                        }
                        if (isInitiator && oldPhotoMode != PhotoModes.PHOTO_MODE_OFF) {
                            Timber.d("andr-1073 this should reset matrix only when first entering");
                            resetPhotoTransformMatrix(true);
                        }

                        // If the cached image is already this resource, state 5 is posted at once;
                        // otherwise it is downloaded with 4 and 4, which stores it without
                        // advancing, and the event follows the download.
                        if (giveHelpBitmap != null && TextUtils.equals(giveHelpBitmap.getKey(), resourceId)) {
                            postEvent(new PhotoResourceEvent(currentPhotoMode, 5, true), false);
                        } else {
                            deferred = downloadResourceAndProceed(4, 4, resourceId);
                            deferred.addCallback(o -> onPhotoResourceDownloaded(currentPhotoMode, isInitiator, o));
                        }
                        break;
                    case PHOTO_MODE_GHOP:
                        //GIVE HELP ON PHOTO
                        if (isInitiator) {
                            // In GHoP only the initiator acts at state 4: with no cached image it
                            // downloads and then advances to 5, otherwise it asks for 5 directly.
                            if (giveHelpBitmap == null) {
                                deferred = downloadResourceAndProceed(4, 5, resourceId);
                                deferred.addCallback(o -> onPhotoModeEntered(currentPhotoMode, o));
                            } else {
                                updateUsePhotoState(5);
                            }
                        }
                        break;
                    default:
                        // no op
                }
                break;
            case 5:
                if (getLocalRoleType().equals(RoleType.RECEIVER) && isLocalCameraOn() && videoStreamService != null) {
                    disableVideo();
                }
                if (isInitiator && oldPhotoMode != PhotoModes.PHOTO_MODE_OFF) {
                    Timber.d("andr-1073 this should reset matrix only when first entering");
                    resetPhotoTransformMatrix(true);
                }

                // A missing or different image is downloaded while staying at 5; the event is
                // posted from the callback, and the early return keeps it from being posted twice.
                if (giveHelpBitmap == null || !TextUtils.equals(giveHelpBitmap.getKey(), resourceId)) {
                    deferred = downloadResourceAndProceed(5, 5, resourceId);
                    deferred.addCallback(o -> onPhotoResourceDisplayed(currentPhotoMode, isInitiator, o));
                    return;
                }
                postEvent(new PhotoResourceEvent(currentPhotoMode, 5, isInitiator), false);
                break;
            default:
                // no op
        }
    }

    public Deferred receptionJoin(String callId, String jobId) {
        return gssClient.receptionJoin(token, callId, jobId);
    }

    public Deferred removeParticipant(String participantId) {
        Deferred deferred = gssClient.participantRemove(token, participantId);
        // Success passes the server result through; failure rethrows.
        deferred.addBlocks(HLGssVideoManager::onParticipantRemoved, HLGssVideoManager::propagateRemoveError);
        return deferred;
    }

    public void resetPhotoTransformMatrix(boolean propagate) {
        float[] newMatrix = new float[16];
        Matrix.setIdentityM(newMatrix, 0);

        // Propagation applies only in photo or doc-sharing mode and needs a pan-zoom lock session:
        // the identity matrix is queued on it and the session marked dirty. Without a session the
        // method returns before touching the local matrix; without propagation the local matrix is
        // reset directly.
        if ((isPhotoMode() || isDocSharing()) && propagate) {
            PanZoomLockSession sess = lockManager.getPanZoomLockSession();
            if (sess == null) {
                return;
            }

            sess.queueOperation(null, null, newMatrix, null);
            sess.markDirty();
        }

        applyPhotoTransformMatrix(newMatrix);
    }

    public Deferred runBlock(BasicBlock block) {
        return gssClient.runBlock(block);
    }

    public Deferred sendChat(String message, String target) {
        // not implemented
        return new Deferred();
    }

    public void setArMetaData(ARMetaData arMetaData) {
        this.arMetaData = arMetaData;
        // elapsedRealtime keeps counting through deep sleep and is not affected by wall-clock
        // changes.
        this.arMatrixUpdateTime = SystemClock.elapsedRealtime();
    }

    public Deferred setCameraType(CameraType newType) {
        Timber.d("andr-1775 setCameraType: %s", newType);
        // Needs the state and the local participant; the camera type is sent as its string form.
        return updateState(sessionState.buildUpdateCameraTypeCommand(localParticipant.getParticipantId(), newType.toString()));
    }

    public void setContext(Context con) {
        Timber.d(">>>>>> setContext: " + con);
        // Only a weak reference is kept, so the long-lived singleton does not keep the context
        // alive.
        this.contextRef = new WeakReference<>(con);
    }

    public void setCoopRoles(String sentRole, String receivedRole) {
        updateState(sessionState.buildUpdateCoopRolesCommand(sentRole, receivedRole));
    }

    public Deferred setMicOn(boolean micOn) {
        GssCallView view = getVideoStreamService();
        if (view != null) {
            if (micOn) {
                view.onPause();
            } else {
                view.showCallStats();
            }
        }

        // The mic flag is sent as a state command whether or not a view exists.
        return updateState(sessionState.buildUpdateMicOnCommand(localParticipant.getParticipantId(), micOn));
    }

    public void setMicPermissionChecked(boolean micPermissionChecked) {
        this.micPermissionChecked = micPermissionChecked;
        // Setting the flag starts the call on the view if one exists; clearing it does nothing
        // more.
        if (micPermissionChecked) {
            GssCallView view = getVideoStreamService();
            if (view != null) {
                view.startCall();
            }
        }
    }

    public void setMirrorY(boolean mirrorY) {
        updateState(sessionState.buildUpdateMirrorYCommand(localParticipant.getParticipantId(), mirrorY));
    }

    public Deferred setParticipantCoHost(String participantId, boolean makeCoHost) {
        Deferred deferred = gssClient.participantSetCoHost(token, participantId, makeCoHost);
        deferred.addBlocks(HLGssVideoManager::onCoHostSet, HLGssVideoManager::propagateCoHostError);
        return deferred;
    }

    public void setPhotoTransformMatrixFromGSS() {
        setPhotoTransformationMatrix(sessionState.getPhotoTransformationMatrix());
    }

    /**
     * Updates the transformation matrix from local arguments.
     */
    public void setPhotoTransformationMatrix(float[] newMatrix) {
        // Rejects null or non-4x4 input; a matrix equal to the current one is ignored, so echoes
        // post no change event.
        if (newMatrix == null || newMatrix.length != 16)
            throw new IllegalArgumentException("matrix must be non null and have 16 elements");

        if (Arrays.equals(newMatrix, photoTransformationMatrix)) {
            return;
        }

        applyPhotoTransformMatrix(newMatrix);
    }

    public void setPreferredResolutionForStream(String streamId, int height, int width) {
        GssCallView view = getVideoStreamService();
        if (view != null) {
            view.setPreferredResolution(streamId, height, width);
        }
    }

    public void setRecordingSettings(boolean isRecording) {
        // Without a client this does nothing; on success the returned organizer replaces the
        // cached one.
        if (gssClient == null) {
            return;
        }

        Deferred deferred = gssClient.setRecordingSettings(token, isRecording);
        deferred.addBlocks(new Callback<Organizer>() {
            @Override
            public Object cb(Organizer input) throws Exception {
                setOrganizer(HLGssVideoManager.this, input);
                return true;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable throwable) throws Exception {
                Timber.e("Error setting recording settings");
                return false;
            }
        });
    }

    public void setSessionData(HLCall call, CallEventListener delegate) {
        Timber.d("andr-2061 setSessionData");
        // The call must carry a session token and server URL; aborting is reset so a new call can
        // start after an earlier leave, and connecting begins at once.
        this.call = call;
        hlCallDelegate = delegate;
        aborting = false;
        sessionAuth = new GssSessionAuth(call.getSessionToken(), call.getGssUrl());
        connectToGss();

    }

    public boolean shouldShowCurrentUserNeedsUpgradeMessage() {
        // Both upgrade checks give false without a local participant id or session state;
        // otherwise the state decides for that id.
        String currentUserId = Optional.ofNullable(getLocalParticipant())
                .map(StateParticipant::getParticipantId)
                .orElse(null);
        if (currentUserId == null) {
            return false;
        }
        return Optional.ofNullable(sessionState)
                .map(s -> currentUserNeedsUpgrade(currentUserId, s))
                .orElse(false);
    }

    public boolean shouldShowOtherUserNeedsUpgradeMessage() {
        String currentUserId = Optional.ofNullable(getLocalParticipant())
                .map(StateParticipant::getParticipantId)
                .orElse(null);
        if (currentUserId == null) {
            return false;
        }
        return Optional.ofNullable(sessionState)
                .map(s -> otherUserNeedsUpgrade(currentUserId, s))
                .orElse(false);
    }

    public void subscribeToAudioStream(String streamId) {

        GssCallView view = getVideoStreamService();

        if (view != null) {
            view.showMessage(streamId);
        }
    }

    public void subscribeToVideoStream(StateParticipant participant) {

        GssCallView view = getVideoStreamService();

        if (view != null) {
            // The participant's stream is bound to the view before it becomes the active stream.
            view.updateParticipant(participant, participant.getOpenTokStreamId());
            view.setActiveStream(participant.getOpenTokStreamId());
        }
    }

    public void switchToCustomRenderer() {
        final GssCallView renderer = getVideoStreamService();
        if (renderer != null) {
            // Shows the placeholder and resets the stream subscriptions; does nothing without a
            // view.
            renderer.showPlaceholder();
            participantStreamManager.resetSubscriptions();
        }
    }

    public void telestrationClearAll() {
        Timber.d("andr-1390 telestrationClearAll");
        if (gssClient == null) {
            return;
        }

        // Does nothing without a client; the server result is only logged and errors become false.
        gssClient.telestrationClearAll(token).addBlocks(
                new Callback<Boolean>() {
                    @Override
                    public Object cb(Boolean input) throws Exception {
                        Timber.d("andr-1390 telestration cleared");
                        return true;
                    }
                },
                new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        Timber.e("Error clearing all telestrations");
                        return false;
                    }
                }
        );
    }

    public void telestrationUndo() {
        Timber.d("andr-1348 telestrationUndo");

        // Pending telestration lock sessions are pushed first; the undo request is issued from
        // their success callback.
        Deferred deferred = lockManager.pushTelestrationSessions();
        deferred.addCallback(o -> undoTelestration(o));
        deferred.addBlocks(HLGssVideoManager::onTelestrationUndone, HLGssVideoManager::onUndoError);
    }

    // Turn the local camera off
    public void turnOffCamera() {
        // A failure is logged and turned into false instead of propagating.
        updateState(sessionState.buildUpdateCameraStatusCommand(localParticipant.getParticipantId(), false))
                .addErrback(HLGssVideoManager::onTurnOffCameraError);
    }

    // Turn it back on
    public void turnOnCamera() {
        updateState(sessionState.buildUpdateCameraStatusCommand(localParticipant.getParticipantId(), true))
                .addErrback(HLGssVideoManager::onTurnOnCameraError);
    }

    public void unSubscribeFromAudioStream(String streamId) {

        GssCallView view = getVideoStreamService();
        if (view != null) {
            view.removeParticipant(streamId);
        }
    }

    public void unSubscribeFromVideoStream(String streamId) {

        GssCallView view = getVideoStreamService();

        if (view != null) {
            view.showParticipantPlaceholder(streamId);
        }
    }

    // hard-coded logic to determine what type of ar rendering should be done
    public void updateARChannel() {
        // Every participant must list a channel for it to stay usable.
        List<StateParticipant> participants = getParticipants();
        boolean useOpenTok = true;
        boolean useVideo = true;
        for (StateParticipant stateParticipant : participants) {
            List<String> supportedArChannels = stateParticipant.getSupportedArChannels();
            // a participant without an AR channel list disables both channels
            if (stateParticipant.getSupportedArChannels() == null) {
                useOpenTok = false;
                useVideo = false;
                break;
            } else {
                if (!supportedArChannels.contains("opentok")) {
                    useOpenTok = false;
                }
                if (!supportedArChannels.contains("video")) {
                    useVideo = false;
                }
            }
        }

        // OPENTOK wins when both channels remain: lists [opentok, video] and [video] give VIDEO,
        // and no participants at all give OPENTOK.
        ARChannel newARChannel = useOpenTok ?
                ARChannel.OPENTOK : useVideo ? ARChannel.VIDEO : ARChannel.NONE;
        if (newARChannel != arChannel) {
            arChannel = newARChannel;
            updateVideoBufferRing();
        }
    }

    public Deferred updateIsArCapable(boolean isArCapable) {
        return updateState(sessionState.buildUpdateArCapableCommand(localParticipant.getParticipantId(), isArCapable));
    }

    public void updatePhotoArMetaData(ARMetaData arMetaData) {
        if (arMetaData == null) {
            return;
        }

        setArMetaData(arMetaData);

        // The local copy is stored first; the copy sent to others carries the projection and pose
        // matrices with both flags false.
        PhotoArMetaData remoteMetadata = new PhotoArMetaData(
                arMetaData.getProjectionMatrix(),
                arMetaData.getPoseMatrix(),
                false, false
        );

        updateState(sessionState.buildUpdatePhotoArMetaDataCommand(remoteMetadata));
    }

    public Deferred updatePhotoTransformMatrix(float[] newMatrix) {
        // lastMatrix is the local matrix before the change, kept for a rollback.
        float[] lastMatrix = getPhotoTransformationMatrix();
        Deferred deferred;
        // A matrix equal to the state's own resolves TRUE without sending anything.
        if (Arrays.equals(newMatrix, sessionState.getPhotoTransformationMatrix())) {
            deferred = gssClient.runBlock(() -> succeedNoChange());
        } else {
            deferred = updateState(sessionState.buildUpdatePhotoTransformMatrixCommand(newMatrix));
            deferred.addCallback(o -> onMatrixUpdated(o));
            // On failure the local matrix returns to lastMatrix, a server INVALID_STATE_CHANGE
            // code posts a pan-zoom lock denial, and the pan-zoom session ends.
            deferred.addErrback(t -> {
                return onMatrixUpdateError(lastMatrix, t);
            });
        }

        return deferred;
    }

    public Deferred updateState(GssStateCommand command) {
        if (command == null) {
            // happens when the current schema does not support the command
            return gssClient.raiseError(new IllegalStateException("Trying to send null command. Probably because this schema does not support the command"));
        }

        return gssClient.updateState(token, command);
    }

    public void updateUsePhotoUri(String photoResourceId) {
        updateState(sessionState.buildUpdatePhotoUriCommand(photoResourceId));
    }

    public void updateVideoBufferRing() {
        GssCallView videoRenderer;
        BufferRing targetRing;

        // Only a receiver with 3D telestration on the VIDEO channel renders into the AR ring;
        // every other case uses the NV21 ring. A video view must exist.
        if (getLocalRoleType() == RoleType.RECEIVER && isArTelestrationEnabled()) {
            switch (arChannel) {
                case VIDEO:
                    videoRenderer = videoStreamService;
                    targetRing = BufferManager.getInstance().getArRing();
                    break;
                default:
                    videoRenderer = videoStreamService;
                    targetRing = BufferManager.getInstance().getNv21Ring();
                    break;
            }
        } else {
            videoRenderer = videoStreamService;
            targetRing = BufferManager.getInstance().getNv21Ring();
        }

        videoRenderer.setRenderBuffer(targetRing);
    }

    public void updateViewWindow(int viewWidth, int viewHeight) {
        float[] viewWindow = new float[]{
                viewWidth,
                viewHeight
        };

        Timber.d("updating view window to %sx%s on schema %s",
                viewWidth, viewHeight, getSchema());
        // Stored locally first, so computePhotoAspectRatio sees the new window before the server
        // echoes it.
        localParticipant.setViewWindow(viewWindow);

        updateState(sessionState.buildUpdateViewWindowCommand(localParticipant.getParticipantId(), viewWindow[0], viewWindow[1]));
    }

    public Deferred uploadResource(String contentType, String resourceName, InputStream stream) {
        return gssClient.uploadResource(token, contentType, resourceName, stream);
    }

    public Deferred uploadResourceForFreeze(String resourceId, Bitmap bitmap) {
        Timber.d("ANDR-847 uploadResourceForFreeze");
        bitmap = BitmapUtils.getInstance().limitDimensions(bitmap);
        byte[] data = BitmapUtils.getInstance().compressToJpeg(bitmap, 35);
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        Deferred deferred = uploadResource("image/jpeg", resourceId, is);
        final Bitmap transformedBitmap = bitmap;
        // After the upload, the image becomes the cached one under the returned resource id.
        deferred.addBlocks(o -> onFreezeResourceUploaded(transformedBitmap, o),
                t -> onFreezeUploadError(t));

        return deferred;
    }

    public Deferred uploadResourceForGHoP(String resourceId, Bitmap bitmap) {
        Timber.d("ANDR-847 uploadResourceForGHoP");
        bitmap = BitmapUtils.getInstance().limitDimensions(bitmap);
        byte[] data = BitmapUtils.getInstance().compressToJpeg(bitmap, 35);
        InputStream is = new ByteArrayInputStream(data);
        // GHoP photo mode is set first; the upload runs in its success callback and its Deferred
        // is the callback's value.
        Deferred deferred = setPhotoMode(PhotoModes.PHOTO_MODE_GHOP);
        final Bitmap transformedBitmap = bitmap;
        deferred.addBlocks(o -> uploadPhotoResource(resourceId, is, transformedBitmap, o),
                e -> onPhotoModeGhopError(e));

        return deferred;
    }

    // region private methods

    private void applyCallProfile(CallProfile cp) {
        if (cp != null) {
            // A profile above the device maximum is lowered to it; for example, with a device
            // maximum of ordinal 2, a request for 4 becomes 2.
            if (cp.getOrdinal() > DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile().getOrdinal()) {
                cp = DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile();
            }

            // The clamped profile is accepted when it is below the current one or not above the
            // default, and is then posted as a sticky event.
            if (cp.getOrdinal() < currentCallProfile.getOrdinal() || cp.getOrdinal() <= defaultCallProfile.getOrdinal()) {
                currentCallProfile = cp;

                EventBus.getDefault().postSticky(new CallProfileChanged(cp));
            }
        }
    }

    private void applyPhotoTransformMatrix(float[] newMatrix) {
        // Keeps its own copy so callers cannot alter the stored matrix; the inverse is rewritten
        // in the existing array before the change event goes out.
        photoTransformationMatrix = newMatrix.clone();
        Matrix.invertM(invertedPhotoTransformationMatrix, 0, photoTransformationMatrix, 0);

        postEvent(new PhotoTransformationMatrixChangedEvent(), false);
    }

    private float computePhotoAspectRatio() {
        // Starts from the helper's renderable aspect ratio, or 4:3 when there is no manager or no
        // helper renderable.
        float helperRatio = 4.0f / 3.0f;
        try {
            RenderableManager manager = RenderModel.getInstance().getRenderableManager();
            Objects.requireNonNull(manager);
            helperRatio = manager.getRenderableFromParticipantId(getHelperId()).getRenderableAspectRatio();
        } catch (NullPointerException e) {
            // keep the default ratio
        }

        final AtomicReference<Float> ratio = new AtomicReference<>(helperRatio);
        // Each participant view window with a non-zero height can lower the ratio: a helper at
        // 16:9 (1.78) and a window of 1080x1920 (0.5625) give 0.5625.
        StreamSupport.stream(sessionState.getStateParticipants().values())
                .filter(HLGssVideoManager::hasViewWindow)
                .map(HLGssVideoManager::toViewWindowRect)
                .filter(HLGssVideoManager::hasNonZeroHeight)
                .forEach(rect -> clampAspectRatio(ratio, rect));

        return ratio.get();
    }

    // keeps the smallest width / height ratio
    private static void clampAspectRatio(AtomicReference<Float> ratio, RectF rect) {
        float rectRatio = rect.width() / rect.height();
        if (ratio.get() > rectRatio) {
            ratio.set(rectRatio);
        }
    }

    private static RectF toViewWindowRect(StateParticipant participant) {
        // Index 0 of the view window is the width and index 1 the height.
        return new RectF(0, 0, participant.getViewWindow()[0], participant.getViewWindow()[1]);
    }

    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            Timber.d("fwd - canceling reconnection timer");
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        // The AR channel is recomputed even when no timer was running.
        updateARChannel();
    }

    private void clearGiveHelpBitmap() {
        Timber.d("clearGiveHelpBitmap");
        giveHelpBitmap = null;
    }

    private Object downloadPhotoResource(String resourceId, Object o) throws Exception {
        // state 3 may have started the download already; a second one would claim 4 again
        if (!pendingResourceIds.contains(resourceId)) {
            downloadResourceAndProceed(3, 4, resourceId);
        }
        return null;
    }

    private Deferred downloadResourceAndProceed(final int expectedState, final int nextState, final String resourceId) {
        Timber.d("andrsdk-83 downloadResourceAndProceed resourceId: %s", resourceId);

        // Success stores the image, and moves on only if the use-photo state still equals
        // expectedState; errors are logged and swallowed as null.
        Deferred deferred = downloadResource(resourceId);
        deferred.addBlocks(o -> onResourceDownloaded(expectedState, resourceId, nextState, o),
                new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        Timber.e(throwable,"Error downloading resource");
                        return null;
                    }
                });
        return deferred;
    }

    private Deferred downloadResource(String resourceId) {
        Deferred deferred = gssClient.getResource(token, resourceId);
        // Added once the request is issued and removed in either callback; needsResourceDownload
        // and the state-3 checks read it.
        pendingResourceIds.add(resourceId);
        deferred.addBlocks(o -> onResourceFetched(resourceId, o),
                t -> onResourceFetchError(resourceId, t));

        return deferred;
    }

    private Object uploadPhotoResource(final String filePath, final InputStream fd, final Bitmap bitmap, Object o) throws Exception {
        // filePath is used as the resource name.
        Deferred deferred = uploadResource("image/jpeg", filePath, fd);
        deferred.addBlocks(output -> onResourceUploaded(bitmap, output),
                error -> onUploadResourceError(error));

        return deferred;
    }

    private void endCallWithError(String errorMsg) {
        Timber.d("fwd - ending the call");
        if (videoStreamService != null) {
            videoStreamService.refreshView();
        }

        // Writes the error to the call log, leaves through the client state with OT_ERROR, and
        // posts a non-sticky finish event.
        HLClient.getInstance().getHLGaldrClient().sendCallLogEvent(LogLevel.ERROR, errorMsg);

        CallEndReason reason = CallEndReason.OT_ERROR;
        HLClient.getInstance().getHLGaldrClient().getClientState().leaveVideoSession(new LeaveVideoSessionEvent(
                HLClient.getInstance().getHLGaldrClient().getActiveGaldrCallEntryInfo(), reason));
        EventBus.getDefault().post(new CallFinishedEvent(reason));
    }

    private String endReasonText(CallEndReason reason) {
        // cases follow the CallEndReason ordinals
        switch (reason.ordinal()) {
            // Ordinal 0 and anything past 11 give "Unknown".
            case 1:
                return "The session ended.";
            case 2:
                return "Client disconnected.";
            case 3:
                return "Remote user hung up.";
            case 4:
                return "Local user hung up.";
            case 5:
                return "Dialer aborted the call.";
            case 6:
                return "Receiver declined the call.";
            case 7:
                return "Local user answered on another device.";
            case 8:
                return "Local user was removed by a host";
            case 9:
                return "Local user disconnected from OT Session.";
            case 10:
                return "Remote user disconnected from OT Session.";
            case 11:
                return "OpenTok error.";
            default:
                return "Unknown";
        }
    }

    private static boolean hasNonZeroHeight(RectF rect) {
        return rect.height() != 0f;
    }

    private boolean isCameraControlEligible(RoleType roleType) {
        // Face to face is always eligible; other roles only outside photo mode and doc sharing.
        return  roleType == RoleType.FACE_TO_FACE || (!isPhotoMode() && !isDocSharing());
    }

    private boolean isDocSharingPageAvailable(int pageNumber) {
        // A page is available only while doc sharing is on and the page has an entry.
        return sessionState != null
                && sessionState.getDocSharingMode() != DocSharingModes.DOC_SHARING_OFF
                && sessionState.getDocSharingPages().get(pageNumber) != null;
    }

    private boolean needsResourceDownload(String resourceId) {
        // True only when the resource is neither downloading nor cached: a cached key r1 asked for
        // r1 gives false, and r2 with no download pending gives true.
        return !pendingResourceIds.contains(resourceId) && (giveHelpBitmap == null || !TextUtils.equals(giveHelpBitmap.getKey(), resourceId));
    }

    private void handleCallEnded(CallEndReason reason) {
        Timber.d("andr-2061 leaveVideoSessionFromGss");
        // The call is left first, then the delegate is told, an exit event is sent when a call id
        // exists, and a sticky finish event is posted.
        leaveVideoSession(reason);

        hlCallDelegate.onCallEnded(new CallFinishedEvent(reason));
        String r = endReasonText(reason);
        if (getCallId() != null) {
            HLClient.getInstance().getHLGaldrClient().sendCallExitedEvent(getCallId(), r);
        }
        EventBus.getDefault().postSticky(new CallFinishedEvent(reason));
    }

    private void handleCallReadyForVideo(GssSessionReadyInfo readyInfo) {
        Timber.d("andr-2061 onCallReadyForVideo");
        // Participants are applied first so the local participant is known before the call profile
        // command needs it.
        Maps.forEach(sessionState.getStateParticipants(), this::onParticipantLoaded);

        // drop a video service that belongs to another OpenTok session
        if (getVideoStreamService() != null
                && !TextUtils.equals(readyInfo.getOpenTokSessionId(), getVideoStreamService().getCallId())) {
            getVideoStreamService().refreshView();
            setVideoStreamService(null);
        }

        // On a fresh setup, entry is logged with the network type, the default call profile is
        // sent, and video starts through reconnectToOpenTok.
        if (getVideoStreamService() == null) {
            String message = "SessionListener.onConnected & NetworkType: " + Util.getNetworkType(contextRef.get());
            if (getCallId() != null) {
                HLClient.getInstance().getHLGaldrClient().sendCallEnteredEvent(getCallId(), LogLevel.DEBUG, message);
            }

            updateCallProfile(defaultCallProfile.getOrdinal());
            reconnectToOpenTok();
        }
    }

    private static boolean hasViewWindow(StateParticipant participant1) {
        // The view window must hold at least a width and a height.
        return participant1.getViewWindow() != null && participant1.getViewWindow().length > 1;
    }

    private static Boolean currentUserNeedsUpgrade(String currentUserId, GssSessionState sessionState) {
        return sessionState.shouldShowCurrentUserNeedsUpgradeMessage(currentUserId);
    }

    private static Boolean otherUserNeedsUpgrade(String currentUserId, GssSessionState sessionState) {
        return sessionState.shouldShowOtherUserNeedsUpgradeMessage(currentUserId);
    }

    private Deferred setPhotoMode(final PhotoModes photoMode) {
        // From schema 4 the photo mode is set directly; older schemas step the use-photo state to
        // 1.
        if (getSchema() >= 4) {
            return updatePhotoMode(photoMode);
        } else {
            return updateUsePhotoState(1);
        }
    }

    private Deferred updatePhotoMode(final PhotoModes photoMode) {
        // turn the current photo mode off before entering another one
        Deferred deferred;
        // An active mode is turned off first. Its failure is ignored once the state is already out
        // of photo mode, and the new mode is sent from the OFF success.
        if (sessionState.getPhotoMode() != PhotoModes.PHOTO_MODE_OFF) {
            Timber.d("ANDR-847 updateUsePhotoMode but turn off first: %s", sessionState.getPhotoMode());
            deferred = updateState(sessionState.buildUpdatePhotoModeCommand(PhotoModes.PHOTO_MODE_OFF));
            deferred.addErrback(new Errback() {
                @Override
                public Object eb(Throwable throwable) throws Exception {
                    // the error only matters while a photo mode is still set
                    if (sessionState.isPhotoMode())
                        throw (Exception) throwable;
                    return true;
                }
            });

            if (photoMode != PhotoModes.PHOTO_MODE_OFF) {
                deferred.addCallback(new Callback<Object>() {
                    @Override
                    public Object cb(Object input) throws Exception {
                        Timber.d("ANDR-847 photo mode should be off now: %s", sessionState.getPhotoMode());
                        return updateState(sessionState.buildUpdatePhotoModeCommand(photoMode));
                    }
                });
            }
        } else {
            // From OFF, asking for OFF resets use-photo to 0, which fails if it is already 0;
            // freeze and GHoP are sent directly; other modes resolve false.
            switch (photoMode) {
                case PHOTO_MODE_OFF:
                    deferred = updateUsePhotoState(0);
                    break;
                case PHOTO_MODE_FREEZE:
                case PHOTO_MODE_GHOP:
                    deferred = updateState(sessionState.buildUpdatePhotoModeCommand(photoMode));
                    break;
                default:
                    deferred = gssClient.runBlock(new BasicBlock() {
                        @Override
                        public Object run() throws Exception {
                            Timber.w("unexpected photo mode");
                            return false;
                        }
                    });
                    break;
            }
        }

        return deferred;
    }

    private Deferred updateUsePhotoState(Integer usePhotoState) {
        // Repeating the current state counts as an invalid transition: a state of 2 asked for 2
        // fails, while 2 to 3 is sent.
        if (sessionState.getUsePhotoState() != usePhotoState.intValue()) {
            return updateState(sessionState.buildUpdateUsePhotoCommand(usePhotoState));
        }

        return gssClient.raiseError(new IllegalStateException("Invalid transition!"));
    }

    private Deferred authenticateSession(final String gssToken, final String jwtToken, final String deviceId) {
        Deferred deferred = authenticate(gssToken, jwtToken, deviceId);
        // Success joins the session with the call's display name and avatar; failure leaves and
        // reports it.
        deferred.addBlocks(
                output -> onAuthenticated(output),
                error -> onAuthenticateError(error)
        );
        return deferred;
    }

    private Deferred joinAndOpen(final String displayName, final String avatarUrl) {
        // The call's request id goes along with the join.
        Deferred deferred = joinSession(displayName, avatarUrl, call.getRequestId());
        deferred.addBlocks(
                output -> onJoinResponse(output),
                error -> onJoinError(error)
        );
        return deferred;
    }

    private void onParticipantLoaded(String participantId, StateParticipant participant) {
        updateLocalParticipant(participant);
    }

    private void onParticipantRefreshed(String id, StateParticipant stateParticipant) {
        updateLocalParticipant(stateParticipant);
    }

    private void onTrackingStateChanged(TrackingState trackingState) {
        // Only receivers report tracking: TRACKING becomes READY and any other state PROCESSING;
        // the status is set locally, sent, and posted.
        if (getLocalRoleType() != RoleType.RECEIVER) {
            return;
        }

        SessionArTrackingStatus status = SessionArTrackingStatus.PROCESSING;

        if (trackingState == TrackingState.TRACKING) {
            status = SessionArTrackingStatus.READY;
        }

        sessionState.setSessionArTrackingStatus(status);
        updateState(sessionState.buildUpdateSessionArTrackingStatusCommand(status));

        postEvent(new SessionArTrackingStatusChangedEvent(status), false);
    }

    private void postPhotoResourceEvent(PhotoModes photoMode, boolean isInitiator) {
        // Without a video view nothing happens; with a camera on, video resumes before the state-0
        // photo event.
        if (videoStreamService != null) {
            if (isLocalCameraOn()) {
                enableVideo();
            }

            postEvent(new PhotoResourceEvent(photoMode, 0, isInitiator), false);
        }
    }

    private void reconnectToOpenTok() {
        Timber.d("fwd - attempting to reconnect to opentok");

        // The speaker flag is the inverse of the old view's isAudioActive, and true without a
        // view; the old view is refreshed before being replaced.
        boolean localSpeakerOn = true;

        if (videoStreamService != null) {
            localSpeakerOn = !videoStreamService.isAudioActive();
            videoStreamService.refreshView();
        }

        OpenTokSessionManager openTokStreamService = new OpenTokSessionManager(this);
        setVideoStreamService(openTokStreamService);
        // The mic is turned on only when microphone permission is granted.
        setMicOn(PermissionsUtil.checkMicrophonePermission(getContext()) && localSpeakerOn);
        openTokStreamService.onSessionReady(readyInfo);

        scheduleReconnectTimer();
    }

    private void scheduleReconnectTimer() {
        // Only one timer exists at a time; its single 60 s run sets giveUpOnStreamError.
        if (reconnectTimer == null) {
            cancelReconnectTimer();

            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Timber.d("fwd - handling reconnect timer");
                    setGiveUpOnStreamError(HLGssVideoManager.this, true);
                }
            }, reconnectDelayMs);
        }
    }

    private Deferred updateMirrorX() {
        // Mirror X is always sent as true.
        return updateState(sessionState.buildUpdateMirrorXCommand(localParticipant.getParticipantId(), true));
    }

    private void setOpenTokStreamId(final String mStreamId) {
        Timber.d("andr-880 setOpenTokStreamId: " + mStreamId + " for " + getLocalParticipant().getParticipantId());
        updateState(sessionState.buildUpdateOpenTokStreamIdCommand(localParticipant.getParticipantId(), mStreamId));
    }

    private void setVideoStreamService(GssCallView sourceService) {
        videoStreamService = sourceService;
    }

    private void showAppropriateDocSharingPage() {
        Timber.d("andr-1260 showAppropriateDocSharingPage");
        if (sessionState != null) {
            // First checks whether every participant reports showing the current page.
            int currentPage = sessionState.getDocSharingCurrentPage();
            Map<String, Integer> participantPageShowing =
                    sessionState.getDocSharingParticipantPageShowing();
            boolean allOnCurrentPage = true;
            for (String partId : sessionState.getStateParticipants().keySet()) {
                // A participant absent from the map counts as off the page: with current page 2,
                // {a: 2, b: 1} gives false.
                if (!participantPageShowing.containsKey(partId)
                        || participantPageShowing.get(partId) != currentPage) {
                    allOnCurrentPage = false;
                    break;
                }
            }

            Timber.d("andr-1260 showAppropriateDocSharingPage "
                    + "\ncurrentPage: " + currentPage
                    + "\nallOnCurrentPage: " + allOnCurrentPage);

            if (allOnCurrentPage) {
                Timber.d("andr-1260 All on same page");
                // When everyone is on the current page, that page must have an entry; it is
                // downloaded only when its image is missing.
                if (!needsResourceDownload(sessionState.getDocSharingPages().get(currentPage).getResourceId())) {
                    // no change required
                    return;
                }

                Timber.d("andr-1260 but we don't actually have it");
            } else {
                SparseArray<DocSharingPageInfo> pages = sessionState.getDocSharingPages();
                // With participants on different pages, page 0 means page 1 is shown, so only page
                // 1 may be downloaded; otherwise the current page is fetched unless it is cached
                // or pending.
                if (currentPage == 0) {
                    DocSharingPageInfo info = pages.get(1);
                    if (info != null && needsResourceDownload(info.getResourceId())) {
                        downloadDocPage(1);
                    }

                    return;
                }

                if (!needsResourceDownload(pages.get(currentPage).getResourceId())) {
                    return;
                }
            }

            downloadDocPage(currentPage);
        }
    }

    private Deferred downloadDocPage(final int pageNumber) {
        Timber.d("andrsdk-83 downloading resource for page: %s", pageNumber);

        Deferred deferred;
        try {
            // A missing page entry throws, which is turned into a failed Deferred.
            String resourceId = sessionState.getDocSharingPages().get(pageNumber).getResourceId();
            deferred = downloadResource(resourceId);
            deferred.addBlocks(o -> onDocPageDownloaded(resourceId, pageNumber, o),
                    error -> onDownloadPageError(error));
        } catch (NullPointerException e) {
            Timber.e(e, "andr-1234 no resource");
            deferred = gssClient.raiseError(new IllegalStateException("no resource on GSS"));
        }

        return deferred;
    }

    private void updateCallProfile(int ordinal) {
        // Needs the local participant; sends the ordinal as the call profile.
        updateState(sessionState.buildUpdateCallProfileCommand(localParticipant.getParticipantId(), ordinal));
    }

    private void updateLocalParticipant(StateParticipant stateParticipant) {
        // Adopts only the participant whose device id matches this device; it hides the local
        // view, resyncs locks and replays the camera state through
        // onParticipantCameraOnOffChanged.
        if (TextUtils.equals(stateParticipant.getDeviceId(), Util.getDeviceId(getContext()))) {
            localParticipant = stateParticipant;

            GssCallView view = getVideoStreamService();
            if (view != null) {
                view.hideLocalView();
            }

            lockManager.syncLockStates(sessionState, localParticipant.getParticipantId());
            onParticipantCameraOnOffChanged(stateParticipant.getParticipantId(), localParticipant.isCameraOn());
        }
    }

    private void notifyScreenCaptured(Bitmap bitmap) {
        hlCallDelegate.onScreenCaptured(bitmap);
    }

    // endregion

    private Object onDocPageDownloaded(String resourceId, int pageNumber, Object result) throws Exception {
        // store the bitmap of the downloaded page
        BufferedInputStream inputStream = null;
        try {
            // The decoded page replaces the cached image and the page is reported ready; the ready
            // event is posted only for the current page, where page 1 also counts when the current
            // page is 0. The stream is closed in finally, ignoring close errors.
            inputStream = new BufferedInputStream((InputStream) result);
            giveHelpBitmap = new KeyedValue<>(resourceId, BitmapFactory.decodeStream(inputStream));
            notifyDocumentPageReady(pageNumber);
            boolean isCurrentPage = pageNumber == getDocSharingCurrentPageNumber()
                    || (pageNumber == 1 && getDocSharingCurrentPageNumber() == 0);
            if (isCurrentPage) {
                postEvent(new DocSharingResourceReadyEvent(), false);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // ignore IOException on close
                }
            }
        }

        return null;
    }

    static Object onDocumentEnterError(Throwable throwable) throws Exception {
        Timber.e(throwable, "andr-1212 error entering document");
        // These error handlers log and rethrow so the failure reaches the caller's chain.
        throw (Exception) throwable;
    }

    private static Object onDocumentEnterSuccess(Object object) throws Exception {
        Timber.d("andr-1212 documentEnter success");
        TelestrationManager.getInstance().getTelestrationModel().clear();

        return Boolean.TRUE;
    }

    private Object onDocumentExitSuccess(Object object) throws Exception {
        TelestrationManager.getInstance().getTelestrationModel().clear();
        resetPhotoTransformMatrix(false);

        return true;
    }

    static Object onDocumentExitError(Throwable throwable) throws Exception {
        Timber.d("error exiting document");
        throw (Exception) throwable;
    }

    private static Object onDocumentUploaded(Object object) throws Exception {
        return object;
    }

    static Object onNavigationModeError(Throwable throwable) throws Exception {
        Timber.e(throwable, "andr-1212 error entering navigation mode");
        throw (Exception) throwable;
    }

    private static Object onNavigationModeSet(Object object) throws Exception {
        Timber.d("andr-1212 documentSetNavigationMode success");
        return Boolean.TRUE;
    }

    private void notifyDocumentPageReady(final int pageNumber) {
        Timber.d("andr-1260 documentPageReady: %s", pageNumber);
        gssClient.documentPageReady(token, sessionState.getDocSharingUuid(), pageNumber)
                .addBlocks(o -> onDocumentPageReady(pageNumber, o),
                        e -> onPageReadyError(e));
    }

    static Object onPageReadyError(Throwable throwable) throws Exception {
        Timber.d("error setting page ready");
        throw (Exception) throwable;
    }

    static Object onUploadDocumentError(Throwable throwable) throws Exception {
        Timber.d("error uploading document");
        throw (Exception) throwable;
    }

    static Object onDownloadPageError(Throwable throwable) throws Exception {
        Timber.d("error downloading document page");
        throw (Exception) throwable;
    }

    /**
     * Debug log tree that prefixes each message with its thread name, e.g. "[ main ] connected";
     * the private constructor lets only this class create it.
     */
    public static class ThreadNameDebugTree extends Timber.DebugTree {

        private ThreadNameDebugTree() {
        }

        @Override
        public void log(int priority, String tag, String message, Throwable t) {
            super.log(priority, tag, String.format("[ %s ] %s", Thread.currentThread().getName(), message), t);
        }
    }

    private static Object succeed() throws Exception {
        return Boolean.TRUE;
    }

    private static Object succeedNoChange() throws Exception {
        return Boolean.TRUE;
    }

    private Object scheduleLeaveRetry(Timer timer, TimerTask shutdownTask, Object o) throws Exception {
        // Whatever the leave returned, shutdown runs 1000 ms later on the leave's Timer, scheduled
        // through the client's runBlock.
        gssClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                timer.schedule(shutdownTask, 1000);
                return true;
            }
        });
        return true;
    }

    Object onLeaveError(Timer timer, TimerTask shutdownTask, Throwable e) throws Exception {
        Timber.e(e, "Error leaving GSS Session");
        // A failed leave is logged and still schedules the shutdown; the chain continues with
        // false.
        gssClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                timer.schedule(shutdownTask, 1000);
                return true;
            }
        });

        return false;
    }

    static Object ignoreLeaveError(Throwable e) throws Exception {
        // Any error from ending the call for everyone is swallowed as true.
        return true;
    }

    private static Object onParticipantRemoved(Object boolResponse) throws Exception {
        return boolResponse;
    }

    private static Object onCoHostSet(Object boolResponse) throws Exception {
        return boolResponse;
    }

    private Object onResourceUploaded(Bitmap bitmap, Object o) throws Exception {
        // The upload result is taken as the new resource id.
        String currentResourceId = (String) o;
        giveHelpBitmap = new KeyedValue<>(currentResourceId, bitmap);
        postEvent(new ResourceUploadedEvent(currentResourceId), false);
        return o;
    }

    private Object onResourceDownloaded(final int expectedState, final String resourceId, final int nextState, Object o) throws Exception {
        // A download that arrives after the state moved on is dropped without decoding.
        if (sessionState.getUsePhotoState() == expectedState) {
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream((InputStream) o);
                giveHelpBitmap = new KeyedValue<>(resourceId, BitmapFactory.decodeStream(inputStream));

                if (expectedState != nextState) {
                    updateUsePhotoState(nextState);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        return null;
    }

    private Object onStreamIdSet(String streamId, Object o) throws Exception {
        setOpenTokStreamId(streamId);
        return o;
    }

    static Object propagateError(Throwable throwable) throws Exception {
        throw (Exception) throwable;
    }

    private void fetchSessionHostId() {
        // The host id is fetched right after the join; setHostId stores its text form.
        gssClient.getSessionHostId(token)
                .addBlocks(this::setHostId, o -> propagateError(o));
    }

    private Object setHostId(Object hostId) throws Exception {
        this.hostId = hostId.toString();
        return hostId;
    }

    private Object onJoinResponse(Object gssJoinResponse) throws Exception {
        // A join result that arrives while inactive gives false; one that arrives during a leave
        // calls leave again and gives false.
        if (!isActive()) {
            Timber.w("andr-2086 got callback for join, but GssClient is null");
            return false;
        }

        if (!aborting) {
            joinResponse = ((GssSessionJoinResponse) gssJoinResponse);

            Timber.d("andr-2086 GSS join successful: %s", joinResponse.getCallId());

            // get the host id from gss
            fetchSessionHostId();

            return true;
        }

        Timber.d(">>>>>>> aborting from join");
        leave();

        return false;
    }

    private Object onResourceFetched(String resourceId,
                                       Object resource) {
        // The id is removed on both outcomes so a later attempt can download it again.
        pendingResourceIds.remove(resourceId);
        return resource;
    }

    Object onResourceFetchError(String resourceId,
                                          Throwable error) throws Exception {
        pendingResourceIds.remove(resourceId);
        Timber.e(error, "error fetching resources");
        throw (Exception) error;
    }

    Object onJoinError(Throwable throwable) throws Exception {
        Timber.e(throwable, "Error joining GSS");
        // A failed join leaves, posts an unsuccessful join event and reports the failure to the
        // delegate.
        leave();
        EventBus.getDefault().post(new GssSessionJoinedEvent(false, throwable));
        hlCallDelegate.onCallFailed("Error authenticating gss");

        return false;
    }

    Object onAuthenticateError(Throwable throwable) throws Exception {
        Timber.e(throwable, "Error authenticating gss");
        throwable.printStackTrace();
        // A failed authentication leaves and reports the failure to the delegate; the chain
        // continues with false.
        leave();
        hlCallDelegate.onCallFailed("Error authenticating gss");

        return false;
    }

    private Object onAuthenticated(Object authResponse) throws Exception {
        // During a leave, authentication success shuts the client down instead of joining.
        if (!aborting) {
            Timber.d("andr-2086 GSS authenticate successful");
            joinAndOpen(call.getLocalUserDisplayName(), call.getLocalUserAvatarUrl());
        } else {
            Timber.d(">>>>>>> we're aborting");
            shutdown();
        }

        return true;
    }

    static Object propagateCoHostError(Throwable throwable) throws Exception {
        throw (Exception) throwable;
    }

    static Object propagateMuteError(Throwable throwable) throws Exception {
        throw (Exception) throwable;
    }

    static Object propagateRemoveError(Throwable throwable) throws Exception {
        throw (Exception) throwable;
    }

    private static Object returnFalse(Object object) throws Exception {
        return Boolean.FALSE;
    }

    private static Object onMatrixUpdated(Object o) throws Exception {
        Timber.d("andr-1419 successful matrix update");
        return null;
    }

    Object onMatrixUpdateError(float[] lastMatrix, Throwable t) throws Exception {
        Timber.e(t, "andrsdk-342 error updating photo transform matrix.");
        setPhotoTransformationMatrix(lastMatrix);
        // The server error code decides whether the failure was an invalid state change.
        int remoteErrorCode = BallyhooExceptionDB.getErrorCode(t);
        if (remoteErrorCode == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
            EventBus.getDefault().post(new PhotoLockDeniedEvent(getLocalParticipant(), PhotoLockType.PAN_ZOOM));
        }
        lockManager.endCurrentSession(true);
        return Boolean.FALSE;
    }

    private static Object passThrough(Object o) throws Exception {
        return o;
    }

    private static Object onTelestrationUndone(Boolean input) throws Exception {
        Timber.d("andr-1348 telestration was undone");
        return Boolean.TRUE;
    }

    private Object undoTelestration(Object o) throws Exception {
        return gssClient.telestrationUndo(token);
    }

    static Object onUndoError(Throwable input) throws Exception {
        Timber.e("Error undoing telestration");
        return false;
    }

    static Object onTurnOffCameraError(Throwable input) throws Exception {
        Timber.e(input, "Error turning off camera");
        return false;
    }

    static Object onTurnOnCameraError(Throwable input) throws Exception {
        Timber.e(input, "Error turning on camera");
        return false;
    }

    static Object onFreezeUploadError(Throwable e) throws Exception {
        Timber.e(e, "error uploading resource");
        throw (Exception) e;
    }

    static Object onPhotoModeGhopError(Throwable e) throws Exception {
        Timber.e(e, "error initiating photo mode");
        throw (Exception) e;
    }

    static Object onUploadResourceError(Throwable t) throws Exception {
        Timber.e(t, "error uploading resource");
        throw (Exception) t;
    }

    static Object onStreamIdError(Throwable t) throws Exception {
        Timber.e(t, "error setting stream ID when calling onStreamCreated");
        throw (Exception) t;
    }

    static Object onListResourcesError(Throwable t) throws Exception {
        Timber.e(t, "error listing resources");
        throw (Exception) t;
    }

    private Object storeResources(Object resources) throws Exception {
        // The server result is cast to a resource list without checks.
        storedResources = (List<Resource>) resources;
        return resources;
    }

    private Object onFreezeResourceUploaded(Bitmap bitmap, Object outgoingResource) throws Exception {
        String currentResourceId = (String) outgoingResource;
        giveHelpBitmap = new KeyedValue<>(currentResourceId, bitmap);
        postEvent(new ResourceUploadedEvent(currentResourceId), false);
        return outgoingResource;
    }

    private Object onPhotoResourceDisplayed(PhotoModes photoMode, boolean isInitiator, Object o) throws Exception {
        postEvent(new PhotoResourceEvent(photoMode, 5, isInitiator), false);
        return null;
    }

    Object onInvalidStateFailed(Throwable t) throws Exception {
        // A failed refetch clears the flag so the next invalid state can fetch again.
        invalidStateHandling = false;
        return false;
    }

    private Object onStateRefreshed(Object o) throws Exception {
        invalidStateHandling = false;
        // Expects an array of state map and revision; a shorter result only clears the flag. The
        // refresh runs with empty sender and session ids.
        Object[] os = (Object[]) o;
        if (os.length > 1) {
            Map<String, Object> stateMap = (Map<String, Object>) os[0];
            Integer revisionId = ((Integer) os[1]);
            gssStateRefreshed("", "", Deserializer.deserializeGssSessionState(stateMap), revisionId);
        }

        return null;
    }

    private Object onPhotoResourceDownloaded(PhotoModes currentPhotoMode, boolean isInitiator, Object o) throws Exception {
        postEvent(new PhotoResourceEvent(currentPhotoMode, 5, isInitiator), false);
        return null;
    }

    private Object onPhotoModeEntered(PhotoModes currentPhotoMode, Object o) throws Exception {
        postEvent(new PhotoResourceEvent(currentPhotoMode, 5, true), false);
        return true;
    }

    private static Object onDocumentPageReady(int pageNumber, Object o) throws Exception {
        Timber.d("andr-1260 documentPageReady success: %s", pageNumber);
        return Boolean.TRUE;
    }
}
