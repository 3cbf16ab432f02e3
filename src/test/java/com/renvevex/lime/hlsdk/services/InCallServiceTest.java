/*
 * Runs a call through callUnderWay and checks that the in-call screen started DefaultInCallService
 * as a foreground service with a hang-up action on its notification. It then sends that action's
 * intent back into the service and checks that the call ends: Ada leaves the session, the delegate
 * records a local hang-up, the activity finishes and the service stops itself.
 */
package com.renvevex.lime.hlsdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;

import java.util.List;

import org.junit.Test;

/** C4 and C2's notification: the in-call screen's foreground service and its hang-up action. */
public class InCallServiceTest extends CallUnderWay {

    @Test
    public void theScreenRunsTheServiceInTheForegroundAndItsNotificationHangsUp() throws Exception {
        InCallActivity activity = callUnderWay();
        String ada = adaId();

        // getNextStartedService removes and returns the oldest recorded service start, so the
        // in-call service's start must be the first one this call recorded.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DefaultInCallService.class.getName(), started.getComponent().getClassName());
        assertEquals(4, shadowOf(inCallService).getLastForegroundNotificationId());
        Notification notification = shadowOf(inCallService).getLastForegroundNotification();
        assertEquals("HLSDK call in progress", notification.extras.getString(Notification.EXTRA_TITLE));
        Notification.Action hangUp = notification.actions[0];
        assertEquals("Hang up", hangUp.title.toString());

        Intent action = shadowOf(hangUp.actionIntent).getSavedIntent();
        assertEquals(DefaultInCallService.class.getName(), action.getComponent().getClassName());
        // The pending intent is never sent; its saved intent goes straight to onStartCommand, the
        // way the system would deliver the action to the service.
        inCallService.onStartCommand(action, 0, 1);
        await(() -> !session.getParticipant(ada).isJoined(), "Ada leaving the session");
        await(() -> !delegate.endings.isEmpty(), "the end of the call");

        assertEquals(List.of("LOCAL_HUNGUP"), delegate.endings);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(inCallService).isStoppedBySelf());
    }
}
