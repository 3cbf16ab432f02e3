/*
 * Drives HLClient's startCall and stopCurrentCall against the standin services set up by
 * CallUnderWay, then checks the promise's outcome, the activities Robolectric saw start, the
 * session's participants and what the test delegate recorded. Most failing starts are followed by
 * an ordinary startCall that must resolve, which shows that the failed attempt left no call in
 * progress behind it. Anything that happens asynchronously (leaving the session, the GSS client
 * stopping, the screen closing, delegate callbacks) is polled with await rather than asserted at
 * once.
 */
package com.renvevex.lime.hlsdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred2.impl.DeferredObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.GaldrStandin;

/** C1, C2, C3, C6: a call through HLClient, as the managed app starts and stops it. */
public class HLClientTest extends CallUnderWay {

    @Test
    public void c1_startCallJoinsTheSessionOpensTheInCallScreenAndResolvesWithTheCallIdThenRefusesASecond()
            throws Exception {
        // settle gives the promise's outcome: here the resolved map, and in the failing cases
        // below the Throwable, which is why they cast it to an exception.
        Object result = settle(startCall());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        // The in-call screen is started from app rather than from an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(session.callId, started.getStringExtra("call_id"));
        assertEquals(Map.of(HLClient.CALL_ID_KEY, session.callId), result);
        assertTrue(session.getParticipant(adaId()).isJoined());
        // While the first call is still in progress, a second startCall fails with this message
        // instead of joining again.
        assertEquals("Call in progress.", ((Exception) settle(startCall())).getMessage());
    }

    @Test
    public void c1_anExpiredTokenIsRefreshedWithNoRefreshTokenSoTheCallFailsAndTheNextOneStarts() throws Exception {
        // The token is issued with a lifetime of 0, so it has already expired when the call starts
        // and a refresh is attempted.
        Object outcome = settle(HLClient.getInstance().startCall(newCall(galdr.issueToken(0)), app));

        // the refresh (the NULL_USER's empty refresh token) is refused, not the expired token
        assertEquals(GaldrStandin.INVALID_TOKEN, ((BallyhooException) outcome).getErrorCode());
        // On this failure no screen opens and no participant is left in the session's state.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(stateOf("participants").isEmpty());
        assertEquals(Map.of(HLClient.CALL_ID_KEY, session.callId), settle(startCall()));
    }

    @Test
    public void c1_aCallWhoseSessionTokenIsRefusedFailsAndTheNextOneStarts() throws Exception {
        // Every field is as in a normal call except the session token, which the standin session
        // does not know.
        HLCall wrongToken = new HLCall(session.id, "no-such-token", userToken, gss.getUrl(), "api-key", "Ada", "", true, true);

        Object outcome = settle(HLClient.getInstance().startCall(wrongToken, app));

        assertEquals("Error authenticating gss", ((Exception) outcome).getMessage());
        // The delegate hears the same message as the ending of the call.
        assertEquals(List.of("Error authenticating gss"), delegate.endings);
        // The GSS client stops asynchronously, so the next start waits for it.
        await(() -> !HLGssVideoManager.getInstance().isActive(), "the GSS client stopping");
        assertEquals(Map.of(HLClient.CALL_ID_KEY, session.callId), settle(startCall()));
    }

    @Test
    public void c1_aCallWhosePermissionsAreRefusedFailsLeavesTheSessionAndTheNextOneStarts() throws Exception {
        // This token is valid for an hour (60 * 60 * 1000 ms), so it is not refused as expired;
        // the test only checks that the outcome is a Throwable.
        Object outcome = settle(HLClient.getInstance().startCall(newCall(galdr.issueToken(60 * 60 * 1000)), app));

        assertTrue(outcome instanceof Throwable);
        await(() -> !HLGssVideoManager.getInstance().isActive(), "the GSS client stopping");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Map.of(HLClient.CALL_ID_KEY, session.callId), settle(startCall()));
    }

    @Test
    public void c1_aCallThatEndsBeforeItIsReadyFailsWithTheReason() throws Exception {
        // A pending promise is installed directly, as though a start were still waiting for the
        // call to be ready.
        DeferredObject<Map<String, Object>, Throwable, Void> pending = new DeferredObject<>();
        HLClient.getInstance().setCallPromise(pending);

        // Ending the call rejects the pending promise with the reason's name and clears the stored
        // promise.
        new HLCallDelegateImpl(HLClient.getInstance()).onCallEnded(new CallFinishedEvent(CallEndReason.SESSION_ENDED));

        assertEquals("SESSION_ENDED", ((Exception) settle(pending.promise())).getMessage());
        assertNull(HLClient.getInstance().getCallPromise());
    }

    @Test
    public void c2_stopCurrentCallLeavesTheSessionClosesTheScreenAndClearsTheCall() throws Exception {
        InCallActivity activity = callUnderWay();
        String ada = adaId();

        // stopCurrentCall resolves with the very call-info object HLClient holds, so assertSame is
        // used rather than equality.
        Object stopped = settle(HLClient.getInstance().stopCurrentCall());

        assertSame(HLClient.getInstance().getCallInfo(), stopped);
        assertNull(HLClient.getInstance().getCallPromise());
        // Ada's id is taken before the stop, for use in this check.
        await(() -> !session.getParticipant(ada).isJoined(), "Ada leaving the session");
        await(() -> !HLGssVideoManager.getInstance().isActive(), "the GSS client stopping");
        await(activity::isFinishing, "the in-call screen closing");
    }

    @Test
    public void c3_theDelegateHearsTheInviteTheCaptureOnTheMainThreadAndTheCallsEnd() throws Exception {
        InCallActivity activity = callUnderWay();
        Bitmap capture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        HLGssVideoManager.getInstance().getHlCallDelegate().onInviteThirdParticipant();
        // The capture is reported from a thread of its own. Right after that thread ends, captures
        // is still empty, so the capture reaches the delegate later (on the main thread, as the
        // test name says) rather than on the reporting thread.
        Thread renderer = new Thread(() -> HLGssVideoManager.getInstance().onScreenCaptured(capture));
        renderer.start();
        renderer.join();
        assertTrue(delegate.captures.isEmpty());
        await(() -> !delegate.captures.isEmpty(), "the capture");
        // Hanging up from the screen reaches the delegate as the reason's name, "LOCAL_HUNGUP".
        activity.endCall(CallEndReason.LOCAL_HUNGUP, false);
        await(() -> !delegate.endings.isEmpty(), "the end of the call");

        assertEquals(1, delegate.invites);
        assertEquals(List.of(capture), delegate.captures);
        assertEquals(List.of("LOCAL_HUNGUP"), delegate.endings);
    }

    @Test
    public void c6_theTaskStackIntentsGoUnderTheInCallScreenWithTheCallIdAndServeOneCall() throws Exception {
        Intent contacts = new Intent(Intent.ACTION_VIEW).setClassName(app, "com.example.Contacts");
        HLClient.getInstance().setTaskStackIntents(new ArrayList<>(List.of(contacts)));

        settle(startCall());

        // Robolectric records started activities in order: the in-call screen comes first, then
        // each task-stack intent.
        Intent inCall = shadowOf(app).getNextStartedActivity();
        Intent under = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("com.example.Contacts", under.getComponent().getClassName());
        // The task-stack intent is given CLEAR_TASK and the call's id before it is started.
        assertTrue((under.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(session.callId, under.getStringExtra("call_id"));
        // The in-call activity is built from the recorded intent. Once the call ends, the
        // task-stack intents are emptied, so they are used for one call only.
        screen = Robolectric.buildActivity(InCallActivity.class, inCall).setup();
        screen.get().endCall(CallEndReason.LOCAL_HUNGUP, false);
        await(() -> !delegate.endings.isEmpty(), "the end of the call");
        assertTrue(HLClient.getInstance().getTaskStackIntents().isEmpty());
    }
}
