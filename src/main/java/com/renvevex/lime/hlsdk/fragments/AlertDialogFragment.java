/*
 * Each factory packs title, message and options into the arguments bundle, and onCreateDialog
 * rebuilds the dialog from that bundle alone, so a recreated fragment shows the same content. The
 * keys present choose the form. A LAYOUT key gives the background-check view with two clickable
 * choices, CONFIRM gives OK and Cancel, and otherwise only OK is shown. A resource id always wins
 * over a plain string for the title.
 */
package com.renvevex.lime.hlsdk.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;

/**
 * The in-call alerts. Plain alerts only show a message; the others report the answer to the
 * activity, when it is an AlertDialogListener, which tells them apart by the fragment's tag.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Bundle keys. Which of them are present, checked with containsKey, decides the title, message
     * and buttons that onCreateDialog uses.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String TITLE_RES = "title_res";
    private static final String MESSAGE_RES = "message_res";
    private static final String CONFIRM = "confirm";
    private static final String LAYOUT = "layout";
    private static final String USER_ID = "user_id";
    private static final String AVATAR_URL = "avatar_url";

    /**
     * With the button forms, the AlertDialog closes itself after the click. With the layout form,
     * clicks on the two containers do not close it, so closing it is left to these methods.
     */
    public interface AlertDialogListener {
        void onAccepted(AlertDialogFragment alertDialogFragment);

        void onDeclined(AlertDialogFragment alertDialogFragment);
    }

    public static AlertDialogFragment newAlertDialog(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, titleRes);
        args.putInt(MESSAGE_RES, messageRes);
        return create(args);
    }

    public static AlertDialogFragment newAlertStringDialog(String title, String message) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        return create(args);
    }

    /**
     * Like newAlertStringDialog, but it adds Cancel, cannot be cancelled by back or an outside
     * touch, and reports the answer to the listener.
     */
    public static AlertDialogFragment newAlertStringWithCancelDialog(String title, String message) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putBoolean(CONFIRM, true);
        return create(args);
    }

    /**
     * Accepting sends only the receiver's video (camera off); declining merges the camera over it.
     */
    public static AlertDialogFragment newBackgroundBadDialog() {
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, R.string.background_check_title);
        args.putInt(MESSAGE_RES, R.string.background_check_message);
        // LAYOUT is checked before CONFIRM in onCreateDialog, so this dialog gets no buttons and
        // answers only through its two containers.
        args.putInt(LAYOUT, R.layout.background_check_dialog);
        return create(args);
    }

    /**
     * The caller's name is the format argument of the message, and the avatar becomes the dialog's
     * view. getUserId later returns userId to the listener.
     */
    public static AlertDialogFragment newReceptionVideoRequestDialog(String name, String avatarUrl, String userId) {
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, R.string.reception_request_title);
        args.putString(MESSAGE, name);
        args.putInt(MESSAGE_RES, R.string.reception_request_message);
        args.putString(AVATAR_URL, avatarUrl);
        args.putString(USER_ID, userId);
        args.putBoolean(CONFIRM, true);
        return create(args);
    }

    /**
     * Same shape as the reception request. The participant's id is stored under USER_ID so the
     * listener can read it back through getUserId.
     */
    public static AlertDialogFragment newRemoveParticipantDialog(StateParticipant participant) {
        Bundle args = new Bundle();
        args.putInt(TITLE_RES, R.string.remove_participant_title);
        args.putString(MESSAGE, participant.getName());
        args.putInt(MESSAGE_RES, R.string.remove_participant_message);
        args.putString(USER_ID, participant.getParticipantId());
        args.putBoolean(CONFIRM, true);
        return create(args);
    }

    private static AlertDialogFragment create(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null for dialogs made without a user id, such as the plain alerts and the background
     * check.
     */
    public String getUserId() {
        return requireArguments().getString(USER_ID);
    }

    /**
     * A message resource with a string beside it is a format taking that string.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // With neither a title resource nor a title string, getString returns null and the dialog
        // has no title.
        builder.setTitle(args.containsKey(TITLE_RES) ? getString(args.getInt(TITLE_RES)) : args.getString(TITLE));
        if (args.containsKey(MESSAGE_RES)) {
            builder.setMessage(args.containsKey(MESSAGE) ? getString(args.getInt(MESSAGE_RES), args.getString(MESSAGE)) : getString(args.getInt(MESSAGE_RES)));
        } else {
            builder.setMessage(args.getString(MESSAGE));
        }

        // TextUtils.isEmpty skips both a missing key and an empty URL. Otherwise an image view
        // filled by BitmapUtils becomes the dialog's content view.
        if (!TextUtils.isEmpty(args.getString(AVATAR_URL))) {
            AppCompatImageView avatar = new AppCompatImageView(requireContext());
            BitmapUtils.getInstance().loadAvatarFromUrl(args.getString(AVATAR_URL), avatar);
            builder.setView(avatar);
        }

        if (args.containsKey(LAYOUT)) {
            View content = getLayoutInflater().inflate(args.getInt(LAYOUT), null);
            // receiver_only_container answers accepted and merged_view_container answers declined,
            // matching the meaning stated on newBackgroundBadDialog.
            content.findViewById(R.id.receiver_only_container).setOnClickListener(v -> answer(true));
            content.findViewById(R.id.merged_view_container).setOnClickListener(v -> answer(false));
            builder.setView(content);
            // Back presses and outside touches cannot close this form, so it ends only through one
            // of the two choices.
            setCancelable(false);
        } else if (args.getBoolean(CONFIRM)) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> answer(true));
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> answer(false));
            setCancelable(false);
        } else {
            // A null click listener on OK just closes the dialog; plain alerts never call answer.
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }

    /**
     * When the activity is not a listener, the choice is dropped and the dialog is closed. This
     * matters for the layout form, which does not close itself.
     */
    private void answer(boolean accepted) {
        if (getActivity() instanceof AlertDialogListener) {
            AlertDialogListener listener = (AlertDialogListener) getActivity();
            if (accepted) {
                listener.onAccepted(this);
            } else {
                listener.onDeclined(this);
            }
        } else {
            dismiss();
        }
    }
}
