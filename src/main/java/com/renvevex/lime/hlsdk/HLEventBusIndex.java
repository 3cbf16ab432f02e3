/*
 * Gives EventBus a prebuilt table from each subscriber class to its handler methods, so
 * registering one of these classes needs no reflective scan of its methods. A static initializer
 * fills one map once, at class load, through putIndex. Each entry covers one subscriber class and
 * lists each handler method by name together with the event type it accepts. getSubscriberInfo
 * then answers EventBus with a plain lookup. Because methods are named by string, each name and
 * event type must match a method declared in that class, or EventBus fails when an instance of it
 * registers.
 */
package com.renvevex.lime.hlsdk;

import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.controllers.DualStreamRenderer;
import com.renvevex.lime.hlsdk.events.MultiPartyModeEvent;
import com.renvevex.lime.hlsdk.events.NewSubscriberEvent;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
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
import com.renvevex.lime.hlsdk.models.gss.events.OnUserWantsToRemoveParticipantEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockReleasedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoResourceEvent;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ResourceUploadedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.TelestrationToggledEvent;
import com.renvevex.lime.hlsdk.models.renderer.RenderableARGB;
import com.renvevex.lime.hlsdk.models.renderer.events.CallProfileChanged;
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent;
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;
import com.renvevex.lime.hlsdk.views.TelestrationController;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * EventBus consults this index for each class it registers; a class absent from it is handled by
 * EventBus's own reflective method discovery instead.
 */
public class HLEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by exact subscriber class; written only while the class initialises and only read
     * afterwards.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // Filled before any lookup can happen, because the static block runs during class
        // initialisation, before any instance exists to call getSubscriberInfo.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Each entry passes true so EventBus also examines the class's superclasses for more
        // subscriber methods. A two-argument method entry takes the defaults: delivery in the
        // posting thread, priority 0, not sticky. DualStreamRenderer shares the resource-ready,
        // photo-resource and stream-change events with InCallActivity, so one post reaches every
        // registered instance of both classes.
        putIndex(new SimpleSubscriberInfo(DualStreamRenderer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onPhotoResourceEvent", PhotoResourceEvent.class),
            new SubscriberMethodInfo("onDocumentSharingResourceReady", DocSharingResourceReadyEvent.class),
            new SubscriberMethodInfo("onParticipantStreamIdChanged", ParticipantStreamChangedEvent.class),
        }));

        // TelestrationModel and RenderableARGB both subscribe to matrix-change events under the
        // same method name, so one posted matrix change reaches every registered instance of
        // either class.
        putIndex(new SimpleSubscriberInfo(TelestrationModel.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

        // TelestrationController listens only for telestration toggle events.
        putIndex(new SimpleSubscriberInfo(TelestrationController.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handleTelestrationEnabledEvent", TelestrationToggledEvent.class),
        }));

        // InCallActivity carries most handlers. The five-argument entries set thread mode,
        // priority and sticky flag explicitly, and all five of them are sticky. An activity that
        // registers after such an event was posted with postSticky therefore receives the latest
        // one at once. For example, a CallFinishedEvent posted sticky before the activity
        // registered runs onCallFinished on the main thread right after registration. The sticky
        // reception-canceled, session-joined, state-refreshed and profile-changed handlers run in
        // the thread that delivers them.
        putIndex(new SimpleSubscriberInfo(InCallActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handlePhotoLockDeniedEvent", PhotoLockDeniedEvent.class),
            new SubscriberMethodInfo("handlePhotoLockAcquiredEvent", PhotoLockAcquiredEvent.class),
            new SubscriberMethodInfo("handlePhotoLockReleasedEvent", PhotoLockReleasedEvent.class),
            new SubscriberMethodInfo("onUserPermissionsUpdatedEvent", UserPermissionsUpdatedEvent.class),
            new SubscriberMethodInfo("onNewSubscriberEvent", NewSubscriberEvent.class),
            new SubscriberMethodInfo("handleReceptionRequested", ReceptionRequestedEvent.class),
            new SubscriberMethodInfo("handleOnParticipantMuted", OnParticipantMutedEvent.class),
            new SubscriberMethodInfo("onParticipantUpdated", ParticipantUpdatedEvent.class),
            new SubscriberMethodInfo("onParticipantRejected", ParticipantRejectedEvent.class),
            new SubscriberMethodInfo("onUserWantsToRemoveParticipant", OnUserWantsToRemoveParticipantEvent.class),
            new SubscriberMethodInfo("handleReceptionRequestCanceled", ReceptionRequestCanceledEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleReceptionRoomClearedEvent", ReceptionRoomClearedEvent.class),
            new SubscriberMethodInfo("onDocSharingChangedEvent", DocSharingChangedEvent.class),
            new SubscriberMethodInfo("onDocumentModeChanged", DocSharingModeChangedEvent.class),
            new SubscriberMethodInfo("onDocSharingCurrentPageChanged", DocSharingCurrentPageChangedEvent.class),
            new SubscriberMethodInfo("onResourceUploaded", ResourceUploadedEvent.class),
            new SubscriberMethodInfo("onDocumentSharingResourceReady", DocSharingResourceReadyEvent.class),
            new SubscriberMethodInfo("onPhotoResourceEvent", PhotoResourceEvent.class),
            new SubscriberMethodInfo("onMultiPartyModeSelected", MultiPartyModeEvent.class),
            new SubscriberMethodInfo("onCallFinished", CallFinishedEvent.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onGssSessionJoined", GssSessionJoinedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("handleGssStateRefreshedEvent", GssStateRefreshedEvent.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onCallProfileChanged", CallProfileChanged.class, ThreadMode.POSTING, 0, true),
            new SubscriberMethodInfo("onCallDidChangeRoles", CallDidChangeRolesEvent.class),
            new SubscriberMethodInfo("onCallDidFreezeTaskField", CallDidFreezeTaskFieldEvent.class),
            new SubscriberMethodInfo("onCallWantsToFreezeLocalField", CallWantsToFreezeLocalFieldEvent.class),
            new SubscriberMethodInfo("onCameraOnOffToggled", CameraOnOffEvent.class),
            new SubscriberMethodInfo("onImageMirrorXEvent", ParticipantImageMirrorXEvent.class),
            new SubscriberMethodInfo("onImageMirrorYEvent", ParticipantImageMirrorYEvent.class),
            new SubscriberMethodInfo("onAllTelestrationCleared", TelestrationClearedEvent.class),
            new SubscriberMethodInfo("onTelestrationCreatedEvent", TelestrationCreatedEvent.class),
            new SubscriberMethodInfo("onFirstFrameReady", FirstFrameReadyEvent.class),
            new SubscriberMethodInfo("onParticipantAdded", ParticipantAddedEvent.class),
            new SubscriberMethodInfo("onParticipantDeleted", ParticipantDeletedEvent.class),
            new SubscriberMethodInfo("onParticipantStreamChanged", ParticipantStreamChangedEvent.class),
            new SubscriberMethodInfo("onParticipantStreamReceived", ParticipantStreamReceivedEvent.class),
            new SubscriberMethodInfo("onArEnabledChanged", ArEnabledChangedEvent.class),
            new SubscriberMethodInfo("onSessionArTrackingStatusChanged", SessionArTrackingStatusChangedEvent.class),
            new SubscriberMethodInfo("onSessionTelestrationModeChanged", SessionTelestrationModeChangedEvent.class),
            new SubscriberMethodInfo("handleFeaturesUpdatedEvent", FeaturesUpdatedEvent.class),
            new SubscriberMethodInfo("handleDisabledFeaturesUpdatedEvent", DisabledFeaturesUpdatedEvent.class),
            new SubscriberMethodInfo("handleGssSessionAlertEvent", GssSessionAlertEvent.class),
        }));

        // Same handler name and event type as the TelestrationModel entry, listed separately
        // because the index holds one entry per exact class.
        putIndex(new SimpleSubscriberInfo(RenderableARGB.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("handlePhotoTransformationMatrixChangedEvent", PhotoTransformationMatrixChangedEvent.class),
        }));

    }

    /**
     * Keys each entry by the class the info describes; a second entry for the same class would
     * replace the first rather than merge their methods.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Returns the entry for exactly this class, or null for any other class, including subclasses
     * of listed ones. On null, EventBus finds that class's methods by reflection, then moves on to
     * its superclass and asks again.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
