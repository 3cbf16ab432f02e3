/*
 * Tests the in-call screen end to end under Robolectric. A call is started, InCallActivity is
 * opened and driven only through its views, and the other participants act as their own GSS
 * clients (Peer) in the same session. Helpers find views by their shown text, climb to the
 * clickable parent or the participant row, collect visible texts from views and toasts, and fetch
 * dialogs by fragment tag. The screen reacts to session changes asynchronously, so steps wait with
 * await and idle the main looper, sometimes for set durations, before asserting. Each outcome is
 * checked on screen and also in the session state, in the peers' notifications or in the
 * delegate's recorded call endings.
 */
package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.CallUnderWay;
import com.renvevex.lime.hlsdk.Peer;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.EnhancedCallRecordingButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.GaldrStandin;

/**
 * S1, S2, S3, S9, S10, S12 and the end-call menu of C2: Ada's in-call screen, driven by its views,
 * with the other participants as GSS clients of their own on the stand-in's session.
 */
public class InCallScreenTest extends CallUnderWay {
    /**
     * The screen under test; it is reassigned after recreate, because the recreated screen is a
     * new activity instance.
     */
    private InCallActivity activity;

    /** A call whose screen is open, Ada its host (and so a co-host) and these peers in it. */
    private void coHostCall(String... names) throws Exception {
        // Waits until the local client lists every named peer plus itself, is co-host and can
        // process commands, then idles half a second; coHostCall("Bob", "Carol") waits for three
        // participants.
        settle(startCall());
        activity = openInCallScreen();
        for (String name : names) {
            peer(name);
        }
        await(() -> HLGssVideoManager.getInstance().getParticipants().size() == names.length + 1
                && HLGssVideoManager.getInstance().getLocalParticipant().isCoHost()
                && HLGssVideoManager.getInstance().canProcessCommands(), "the participants");
        settled();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Unlike coHostCall, adds no peers and skips the co-host check: it expects the peers created
     * beforehand plus the local user.
     */
    private void callUnderWayWithoutJoin() throws Exception {
        settle(startCall());
        activity = openInCallScreen();
        await(() -> HLGssVideoManager.getInstance().getParticipants().size() == 1 + peers.size()
                && HLGssVideoManager.getInstance().canProcessCommands(), "the session's state");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps what shows that text under root (the text or the nearest clickable view holding it). */
    private static void tap(View root, String text) {
        // Climbs parents until a clickable one, so a label inside a row or button taps its
        // container.
        View view = find(root, text);
        assertNotNull(text + " shown", view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** Taps an action bar item once the screen has settled. */
    private void tap(int id) throws InterruptedException {
        settled();
        tap(activity.findViewById(id));
    }

    /** The shown TextView under root with that text. */
    private static TextView find(View root, String text) {
        // Only shown views match, so texts in hidden popups or gone layouts are never tapped or
        // found.
        return (TextView) find(root, view -> view instanceof TextView && view.isShown()
                && ((TextView) view).getText().toString().equals(text));
    }

    /** The texts of the visible TextViews under a view. */
    private static List<String> texts(View view) {
        // Depth first in child order; any view not VISIBLE, INVISIBLE or GONE, contributes nothing
        // with its whole subtree, and a TextView, buttons included, contributes its text as a
        // leaf.
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The participant menu's row of that participant. */
    private View row(String name) {
        // From the name's TextView up to the enclosing participant_row, so the row's own buttons
        // can be found by id inside it.
        View view = find(popout(), name);
        while (view.getId() != R.id.participant_row) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The texts of the last toast. */
    private static List<String> toast() {
        // Empty when no toast was shown yet; otherwise the visible texts of the latest toast's
        // view, such as its title then its description.
        return ShadowToast.getLatestToast() == null ? List.of() : texts(ShadowToast.getLatestToast().getView());
    }

    private static void awaitToast(String... texts) throws InterruptedException {
        // Polls until the latest toast shows exactly these texts, in this order.
        await(() -> toast().equals(List.of(texts)), "the toast " + List.of(texts));
    }

    /** The alert that the screen shows under that tag, once shown. */
    private AlertDialog alert(String tag) throws InterruptedException {
        // Waits for the dialog fragment under the tag, idles so its dialog is created and shown,
        // then returns that dialog.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, tag);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private String text(int resource, Object... args) {
        // A string resource formatted with the arguments, as the screen would format it.
        return activity.getString(resource, args);
    }

    @Test
    public void s1_theScreenOpensOnTheWaitingOverlayThenShowsTheTilesAndWhoJoinsAndLeaves_c2TheEndCallMenuLeaves()
            throws Exception {
        // The activity is built by hand from the started intent, so the waiting overlay can be
        // checked after create and before start.
        settle(startCall());
        await(() -> shadowOf(app).peekNextStartedActivity() != null, "the in-call screen");
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).create();
        activity = screen.get();
        View waiting = activity.findViewById(R.id.waiting_for_videos_layout);
        assertEquals(List.of(text(R.string.waiting_for_video)), texts(waiting));
        // The lifecycle is then run through to a resumed, visible, top activity.
        screen.start().postCreate(null).resume().visible().topActivityResumed(true);

        Peer bob = peer("Bob");
        await(() -> HLGssVideoManager.getInstance().getParticipants().size() == 2, "Bob joining");
        settled();
        // Idling a second lets the overlay hide and the tiles lay out after the join.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, waiting.getVisibility());
        // Tiles list Bob before Ada in the render layout's child order, and Ada's label shares a
        // parent with her local video view.
        assertEquals(List.of("Bob", "Ada"), texts(activity.renderLayout));
        View ownVideo = HLGssVideoManager.getInstance().getVideoStreamService().getLocalView();
        assertTrue(ownVideo.isShown() && find((View) ownVideo.getParent(), "Ada") != null);
        assertEquals(List.of(text(R.string.new_participant), text(R.string.new_participant_in_f2f, "Bob")), toast());

        // Bob leaves through his own client, so the screen learns of it only from the session.
        result(bob.client.leave(bob.token()));
        await(() -> HLGssVideoManager.getInstance().getParticipants().size() == 1, "Bob leaving");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("Ada"), texts(activity.renderLayout));
        assertEquals(List.of(text(R.string.participant_left), text(R.string.participant_left_description, "Bob")),
                toast());

        Peer carol = peer("Carol");
        await(() -> HLGssVideoManager.getInstance().getParticipants().size() == 2, "Carol joining");
        // Ada's id is read before hanging up, for the session check after the call has ended.
        String ada = adaId();
        tap(R.id.hangup_menu);
        // The hang-up popout asks for confirmation: No closes it with nothing ended, and only Yes
        // ends the call, recorded once as LOCAL_HUNGUP.
        assertEquals(List.of(text(R.string.CONFIRM_HANGUP), text(R.string.YES), text(R.string.NO)), texts(popout()));
        tap(popout(), text(R.string.NO));
        assertTrue(texts(popout()).isEmpty());
        tap(R.id.hangup_menu);
        tap(popout(), text(R.string.YES));
        await(() -> !delegate.endings.isEmpty(), "the end of the call");
        assertEquals(List.of("LOCAL_HUNGUP"), delegate.endings);
        assertTrue(activity.isFinishing());
        // Carol's client is told of the change to Ada's participant entry, and the session then
        // has Ada no longer joined.
        carol.changed("participants/" + ada);
        assertFalse(session.getParticipant(ada).isJoined());
    }

    @Test
    public void s2_theCoHostMutesMakesCoHostAndRemovesAfterConfirmingFromTheParticipantMenu() throws Exception {
        coHostCall("Bob", "Carol");
        Peer bob = peers.get(0);
        Peer carol = peers.get(1);

        // Names are read from the first text of each row, in order.
        tap(R.id.participant_menu);
        assertEquals(List.of("Bob", "Carol"), List.of(texts(row("Bob")).get(0), texts(row("Carol")).get(0)));
        // Muting Bob's row reaches Bob as gssParticipantMuted, whose third argument is his id.
        tap(row("Bob").findViewById(R.id.participant_mute));
        assertEquals(bob.id(), bob.next("gssParticipantMuted")[2]);
        // The co-host toggle changes co_host both as Bob's client sees it and in the local state.
        tap(row("Bob").findViewById(R.id.participant_cohost_status));
        assertEquals(true, bob.changed("participants/" + bob.id() + "/co_host"));
        assertEquals(true, stateOf("participants", bob.id()).get("co_host"));
        // the menu closes when a participant changes; open again, it shows Bob as co-host
        await(() -> HLGssVideoManager.getInstance().getParticipantFromId(bob.id()).isCoHost(), "Bob co-host");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(texts(popout()).isEmpty());
        tap(R.id.participant_menu);
        assertTrue(((Checkable) row("Bob").findViewById(R.id.participant_cohost_status)).isChecked());
        // Cancelling the removal dialog leaves Carol joined; only the positive button removes her,
        // with REJECTED_BY_HOST_OR_COHOST as the fourth argument of her rejection.
        tap(row("Carol").findViewById(R.id.participant_remove));
        AlertDialog confirm = alert("remove_participant_tag");
        assertEquals(text(R.string.remove_participant_message, "Carol"), texts(confirm.getWindow().getDecorView()).get(1));
        tap(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(session.getParticipant(carol.id()).isJoined());
        tap(row("Carol").findViewById(R.id.participant_remove));
        tap(alert("remove_participant_tag").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(RejectedReason.REJECTED_BY_HOST_OR_COHOST, carol.next("gssParticipantRejected")[3]);
        // Carol's removal shows the same left toast as a voluntary leave.
        await(() -> HLGssVideoManager.getInstance().getParticipants().size() == 2, "Carol removed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(session.getParticipant(carol.id()).isJoined());
        assertEquals(List.of(text(R.string.participant_left), text(R.string.participant_left_description, "Carol")),
                toast());
        // with two left the menu is gone
        assertFalse(activity.findViewById(R.id.participant_menu).isShown());
    }

    @Test
    public void s2_aRemovalConfirmedAfterTheScreenIsRecreatedRemovesTheParticipant() throws Exception {
        // The confirmation is a dialog fragment, so after recreate it is fetched again by tag from
        // the new activity, and its positive button still removes Carol.
        coHostCall("Bob", "Carol");
        Peer carol = peers.get(1);
        tap(R.id.participant_menu);
        tap(row("Carol").findViewById(R.id.participant_remove));
        alert("remove_participant_tag");
        // the screen turns, with the confirmation showing
        screen.recreate();
        activity = screen.get();
        tap(alert("remove_participant_tag").getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(RejectedReason.REJECTED_BY_HOST_OR_COHOST, carol.next("gssParticipantRejected")[3]);
    }

    @Test
    public void s2_theHostsMuteTurnsAdasMicOffAndTheirRemovalEndsHerCall_s10SheSeesTheirRecording() throws Exception {
        // Bob is created before the call starts, so callUnderWayWithoutJoin counts him among the
        // peers and Ada is not made co-host.
        Peer bob = peer("Bob");
        callUnderWayWithoutJoin();
        assertTrue((Boolean) stateOf("participants", adaId()).get("mic_on"));
        View recording = activity.findViewById(R.id.recording_view);
        // Neither the recording indicator nor the rec button shows before any recording is on.
        assertFalse(recording.isShown() || activity.findViewById(R.id.rec_button).isShown());

        // Bob, the organizer, records: Ada sees it
        result(bob.client.setRecordingSettings(bob.token(), true));
        awaitToast(text(R.string.recording_enabled, "Bob"));
        await(recording::isShown, "Ada's recording indicator");

        // The host's mute turns Ada's mic_on false in the state; the mute icon follows once the
        // looper idles.
        result(bob.client.participantMute(bob.token(), adaId()));
        await(() -> Boolean.FALSE.equals(stateOf("participants", adaId()).get("mic_on")), "Ada's mic off");
        shadowOf(Looper.getMainLooper()).idle();
        ImageView mute = activity.findViewById(R.id.mute);
        assertEquals(R.drawable.hltheme_ic_mic_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
        // she turns it on again herself
        tap(R.id.mute_menu);
        await(() -> Boolean.TRUE.equals(stateOf("participants", adaId()).get("mic_on")), "Ada's mic on");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.hltheme_ic_mic_on, shadowOf(mute.getDrawable()).getCreatedFromResId());

        // Removal by the host ends Ada's call as REMOVED_BY_HOST, with a toast that names the
        // app's label.
        result(bob.client.participantRemove(bob.token(), adaId()));
        await(() -> !delegate.endings.isEmpty(), "the end of Ada's call");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("REMOVED_BY_HOST"), delegate.endings);
        assertEquals(text(R.string.REMOVED_BY_HOST, activity.getApplicationInfo().loadLabel(app.getPackageManager())),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void s3_theHintGivesHelpAndTheModeMenuSwitchesToReceivingAndBackFaceToFace() throws Exception {
        // hints are a signed-in user's setting: the app's user signs in before the call
        HLGaldrClient galdrClient = HLClient.getInstance().getHLGaldrClient();
        galdrClient.startUp(app, "localhost", galdr.getPort(), "api-key");
        assertEquals(true, result(galdrClient.getAuthenticationManager().authenticate("ada@example.com",
                GaldrStandin.PASSWORD)));
        coHostCall("Bob");
        Peer bob = peers.get(0);
        HLGssVideoManager video = HLGssVideoManager.getInstance();
        View hint = activity.findViewById(R.id.mode_menu_hint_layout);
        assertFalse(hint.isShown());
        // The hint is hidden at first and shows once three seconds of main-looper time have
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(hint.isShown());

        // Tapping give help on the hint publishes a cooperation role with Ada as helper and Bob as
        // receiver, as Bob's client sees it; the hint then hides.
        tap(R.id.give_help_layout);
        Map<?, ?> role = (Map<?, ?>) bob.changed("role");
        assertEquals("cooperation", role.get("name"));
        assertEquals(List.of(adaId(), bob.id()), helperAndReceiver((Map<?, ?>) role.get("params")));
        await(() -> video.getLocalRoleType() == RoleType.HELPER, "Ada helping");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(text(R.string.giveHeader), text(R.string.giveDesc)), toast());
        assertFalse(hint.isShown());

        tap(R.id.mode_menu);
        // With one other participant the menu holds just its label, face to face and receive help;
        // give help is absent while Ada already helps.
        assertEquals(List.of(text(R.string.mode_menu_label), text(R.string.FACE_TO_FACE), text(R.string.RECEIVE_HELP)),
                texts(popout()));
        // Receiving help swaps the pair: Bob helper, Ada receiver.
        tap(popout(), text(R.string.RECEIVE_HELP));
        await(() -> video.getLocalRoleType() == RoleType.RECEIVER, "Ada receiving");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(bob.id(), adaId()), helperAndReceiver(stateOf("role", "params")));
        assertEquals(List.of(text(R.string.receiveHeader), text(R.string.receiveDesc)), toast());

        // the helper leaves: Ada is told who left the help session, and in which role
        result(bob.client.leave(bob.token()));
        await(() -> video.getParticipants().size() == 1, "Bob leaving");
        assertEquals(List.of(text(R.string.participant_left), text(R.string.participant_left_from_help_session_description,
                "Bob", text(R.string.helper_title_text).toUpperCase())), toast());
        // Face to face is still offered after the helper left, and choosing it sets the role name
        // to face_to_face.
        tap(R.id.mode_menu);
        tap(popout(), text(R.string.FACE_TO_FACE));
        await(() -> video.getLocalRoleType() == RoleType.FACE_TO_FACE, "face to face");
        assertEquals("face_to_face", stateOf("role").get("name"));
    }

    /**
     * Arrays.asList rather than List.of, so a missing helper or receiver shows as null instead of
     * throwing.
     */
    private static List<Object> helperAndReceiver(Map<?, ?> roleParams) {
        return Arrays.asList(roleParams.get("helper"), roleParams.get("receiver"));
    }

    @Test
    public void s3_theMultiPartyPickerNamesHelperAndReceiver_c2EndForAllEndsTheCallForEveryone() throws Exception {
        coHostCall("Bob", "Carol");
        Peer bob = peers.get(0);
        Peer carol = peers.get(1);

        // With two others the mode menu becomes a picker: a helper first, then a receiver, then
        // finish.
        tap(R.id.mode_menu);
        assertTrue(texts(popout()).containsAll(List.of(text(R.string.multi_party_mode_menu_select_helper),
                "Ada", "Bob", "Carol")));
        // Ada is picked as helper and the back button is tapped; after that the give help entry is
        // absent.
        tap(popout(), "Ada");
        tap(popout(), text(R.string.back));
        assertFalse(texts(popout()).contains(text(R.string.GIVE_HELP)));
        // With Bob as helper the receiver step lists Bob with give help, and finish stays hidden
        // until a receiver is picked.
        tap(popout(), "Bob");
        assertTrue(texts(popout()).containsAll(List.of(text(R.string.multi_party_mode_menu_select_receiver),
                "Bob", text(R.string.GIVE_HELP))));
        assertFalse(popout().findViewById(R.id.finish_button).isShown());
        tap(popout(), "Carol");
        // Finishing with Bob helping and Carol receiving leaves Ada as an observer, with the
        // observer toast.
        tap(popout().findViewById(R.id.finish_button));
        assertEquals(List.of(bob.id(), carol.id()), helperAndReceiver((Map<?, ?>) ((Map<?, ?>) bob.changed("role"))
                .get("params")));
        await(() -> HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.OBSERVER, "Ada observing");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(text(R.string.observerHeader)), toast());
        // an observer switches the roles through the same picker
        tap(R.id.mode_menu);
        tap(popout(), text(R.string.switch_roles));
        assertTrue(texts(popout()).contains(text(R.string.multi_party_mode_menu_title_collaboration_label)));
        // Carol is picked as helper and Bob as receiver, which the state then shows.
        tap(popout(), "Carol");
        tap(popout(), "Bob");
        tap(popout().findViewById(R.id.finish_button));
        await(() -> carol.id().equals(HLGssVideoManager.getInstance().getHelperId()), "roles switched");
        assertEquals(List.of(carol.id(), bob.id()), helperAndReceiver(stateOf("role", "params")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // the sole co-host may not leave the others without one: Leave lists them, its own Leave disabled
        tap(R.id.hangup_menu);
        assertEquals(List.of(text(R.string.hangup_menu_leave_call), text(R.string.hangup_menu_end_call_for_all)),
                texts(popout()));
        // Leave lists Bob and Carol with its own entry disabled, and Ada stays joined meanwhile.
        tap(popout(), text(R.string.hangup_menu_leave_call));
        assertTrue(texts(popout()).containsAll(List.of("Bob", "Carol")));
        assertFalse(find(popout(), text(R.string.hangup_menu_leave_call)).isEnabled());
        assertTrue(session.getParticipant(adaId()).isJoined());
        // Ending for all needs the remove_all confirmation; each peer is then told
        // gssSessionVideoEnded, and the delegate records SESSION_ENDED.
        tap(popout(), text(R.string.hangup_menu_end_call_for_all));
        AlertDialog confirm = alert("remove_all_participant_tag");
        assertEquals(text(R.string.end_call_for_all_message), texts(confirm.getWindow().getDecorView()).get(0));
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        bob.next("gssSessionVideoEnded");
        carol.next("gssSessionVideoEnded");
        await(() -> !delegate.endings.isEmpty(), "the end of the call");
        assertEquals(List.of("SESSION_ENDED"), delegate.endings);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void s9_joinRequestsAreAllowedDeniedAndLeftToDeny_s12APlainAlertAnswersNoRequest() throws Exception {
        // Ada refuses the microphone: the screen tells her in a plain alert
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        settle(startCall());
        activity = openInCallScreen();
        // The screen asks for permissions with request code 8; the answer is delivered by hand,
        // microphone denied and camera granted.
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(8, new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Without a microphone a plain alert explains it, and the mute button is hidden.
        AlertDialog noMicrophone = alert("mic_or_camera_not_present");
        assertEquals(text(R.string.no_microphone_detected), texts(noMicrophone.getWindow().getDecorView()).get(1));
        assertFalse(activity.findViewById(R.id.mute_menu).isShown());

        // With reception on, a joining peer raises a reception_request alert next to the
        // microphone alert.
        session.reception = true;
        Peer dan = peer("Dan");
        AlertDialog request = alert("reception_request");
        assertEquals(text(R.string.reception_request_message, "Dan"), texts(request.getWindow().getDecorView()).get(1));
        // Dismissing the microphone alert leaves the request showing, and allowing it lets Dan
        // join.
        tap(noMicrophone.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(noMicrophone.isShowing());
        assertTrue(request.isShowing());
        tap(request.getButton(DialogInterface.BUTTON_POSITIVE));
        dan.next("gssSessionReady");
        assertTrue(session.getParticipant(dan.id()).isJoined());
        await(() -> HLGssVideoManager.getInstance().getParticipants().size() == 2, "Dan in the call");

        Peer eve = peer("Eve");
        // Denying the request rejects Eve with REJECTED_BY_OWNER.
        tap(alert("reception_request").getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(RejectedReason.REJECTED_BY_OWNER, eve.next("gssParticipantRejected")[3]);

        Peer frank = peer("Frank");
        AlertDialog unanswered = alert("reception_request");
        // An unanswered request is still showing after 39 s and is denied at 40 s, with the same
        // reason as a tap on deny.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertTrue(unanswered.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RejectedReason.REJECTED_BY_OWNER, frank.next("gssParticipantRejected")[3]);
        assertFalse(unanswered.isShowing());
        assertFalse(session.getParticipant(eve.id()).isJoined() || session.getParticipant(frank.id()).isJoined());
        // Dan, allowed earlier, was never sent a rejection.
        assertNull(dan.told("gssParticipantRejected"));
    }

    @Test
    public void s10_theOrganizerTurnsRecordingOnAndOffFromTheRecButtonBesideHerPicture() throws Exception {
        coHostCall("Bob");
        Peer bob = peers.get(0);
        EnhancedCallRecordingButton rec = activity.findViewById(R.id.rec_button);
        View picture = (View) HLGssVideoManager.getInstance().getVideoStreamService().getLocalView().getParent();
        Rect recArea = new Rect();
        Rect pictureArea = new Rect();
        // The rec button must be visible and must not overlap Ada's own picture.
        assertTrue(rec.getGlobalVisibleRect(recArea) && picture.getGlobalVisibleRect(pictureArea));
        assertFalse(recArea + " over " + pictureArea, Rect.intersects(recArea, pictureArea));
        // The recording state is read from the rec button's text colour, which is telestration red
        // only while recording.
        int red = activity.getColor(R.color.telestration_red);
        assertTrue(rec.getCurrentTextColor() != red);

        // Choosing to record adds record_session to the features Bob sees, with a toast naming
        // Ada.
        tap(rec);
        tap(rec.popupWindow.getContentView(), text(R.string.record_this_session));
        assertTrue(Arrays.asList((Object[]) bob.changed("features")).contains("record_session"));
        awaitToast(text(R.string.recording_enabled, "Ada"));
        await(() -> rec.getCurrentTextColor() == red, "the rec button showing the recording");

        // Choosing not to record drops record_session from the session's features and turns the
        // button's text from red.
        tap(rec);
        tap(rec.popupWindow.getContentView(), text(R.string.do_not_record));
        awaitToast(text(R.string.recording_turned_off, "Ada"));
        await(() -> rec.getCurrentTextColor() != red, "the rec button showing no recording");
        assertFalse(Arrays.asList((Object[]) session.getState().get("features")).contains("record_session"));
    }
}
