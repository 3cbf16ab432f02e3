/*
 * Shows the hang-up popout in one of four layouts chosen from the call state held by
 * HLGssVideoManager. buildMenu clears the expanded flag, picks a LayoutState through
 * getAppropriateState and renders it. requestParentLayout then re-evaluates the state and rebuilds
 * only on a change, otherwise refreshing the participant list. The SMALL layout's Leave button
 * sets participantsExpanded and triggers that re-evaluation, moving a sole co-host to the
 * participant view first. Each button carries a HangupButton view id so the single click listener
 * can tell them apart, and list actions return through the ParticipantActionListener methods.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.gss.models.SessionType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.OnUserWantsToRemoveParticipantEvent;

import java.util.List;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

public class EndCallMenu extends BasePopoutMenuView implements ParticipantActionListener {

    /**
     * The shared click listener maps a clicked view back to one of these buttons with
     * findByViewId. Each constant's id comes from View.generateViewId() once, at enum
     * initialisation.
     */
    public enum HangupButton {
        LEAVE_CALL,
        END_CALL_FOR_ALL,
        CANCEL;

        public final int viewId;

        HangupButton() {
            this.viewId = View.generateViewId();
        }

        public static Optional<HangupButton> findByViewId(int viewId) {
            for (HangupButton button : HangupButton.values()) {
                if (button.viewId == viewId) {
                    return Optional.of(button);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Kept so that requestParentLayout and the Leave button can reuse the listener from the most
     * recent buildMenu call.
     */
    private View.OnClickListener clickListener;
    /**
     * Set only by the SMALL layout's Leave button and cleared by each buildMenu call. This flag
     * decides between SMALL and PARTICIPANT_VIEW.
     */
    private boolean participantsExpanded;
    public ParticipantMenuAdapter participantAdapter;
    /**
     * Holds the participant view's Leave button. It is assigned together with participantAdapter
     * in showParticipantMenu.
     */
    private Button leaveCallButton;
    /**
     * The last rendered layout, compared against a fresh getAppropriateState result to decide
     * whether a rebuild is needed.
     */
    public LayoutState state;

    public enum LayoutState {
        NORMAL,
        SMALL,
        PARTICIPANT_VIEW,
        MHS_CALL
    }

    public EndCallMenu(Context context) {
        super(context);
    }

    /**
     * Builds a text-only button with the end-call minimum width and the label height. Clicks go to
     * onClick with the given HangupButton id.
     */
    private TextView createLabelButton(Context context, int labelResource, View.OnClickListener onClick, int viewId, int contentDescription) {
        int END_CALL_MIN_WIDTH = (int) context.getResources().getDimension(R.dimen.end_call_button_min_width);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.end_call_button_min_width), (int) context.getResources().getDimension(R.dimen.end_call_button_label_height));
        final TextView button = new TextView(context);
        button.setId(viewId);
        button.setMinWidth(END_CALL_MIN_WIDTH);
        button.setGravity(Gravity.CENTER);
        button.setText(labelResource);
        button.setContentDescription(getContext().getString(contentDescription));

        // setTextAppearance(int) exists only from API 23, so earlier versions need the Context
        // overload. setTextColor comes afterwards so that the accent colour overrides any colour
        // in the style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setTextAppearance(R.style.Button_Hangup_Text);
        } else {
            button.setTextAppearance(context, R.style.Button_Hangup_Text);
        }
        button.setTextColor(Util.getAccentColor(context));

        button.setLayoutParams(params);
        button.setOnClickListener(onClick);
        setViewSelectableBackground(button);
        return button;
    }

    /**
     * Builds the NORMAL layout: a confirmation message above a Yes/No row. Yes carries the
     * LEAVE_CALL id and No the CANCEL id, and both go straight to the caller's listener.
     */
    private void showHangupConfirm(Context context, View.OnClickListener onClick) {
        removeAllViews();

        setBackground(ContextCompat.getDrawable(context, R.drawable.action_bar_popout_background));
        final LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams confirmMessageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView confirmMessage = new TextView(context);
        confirmMessage.setText(R.string.CONFIRM_HANGUP);
        confirmMessage.setGravity(Gravity.CENTER);
        confirmMessage.setLayoutParams(confirmMessageParams);
        confirmMessage.setTextColor(Util.getAccentColor(context));

        addView(confirmMessage);
        addView(createDivider(context, LinearLayout.HORIZONTAL));
        LinearLayout horizontalButtons = createHorizontalRow(context);
        horizontalButtons.addView(createLabelButton(context, R.string.YES, onClick, HangupButton.LEAVE_CALL.viewId, R.string.CONTENT_DESCRIPTION_YES));
        horizontalButtons.addView(createDivider(context, LinearLayout.VERTICAL));
        horizontalButtons.addView(createLabelButton(context, R.string.NO, onClick, HangupButton.CANCEL.viewId, R.string.CONTENT_DESCRIPTION_NO));

        addView(horizontalButtons);
    }

    /**
     * When isSmall is true the Leave button is left out and only End call for all appears.
     * MHS_CALL passes true and SMALL passes false.
     */
    private void showEndCallMenu(Context context, View.OnClickListener onClick, boolean isSmall) {
        removeAllViews();

        LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout.LayoutParams buttonsLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonsLayout.setMargins(
                (int) getResources().getDimension(R.dimen.popout_menu_margin),
                (int) getResources().getDimension(R.dimen.dimen_4),
                (int) getResources().getDimension(R.dimen.popout_menu_margin),
                (int) getResources().getDimension(R.dimen.dimen_4));

        LinearLayout menuLayout = new LinearLayout(context);
        menuLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        menuLayout.setBackgroundColor(Color.WHITE);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setPadding((int) getResources().getDimension(R.dimen.popout_menu_margin), 0,
                (int) getResources().getDimension(R.dimen.popout_menu_margin), 0);
        menuLayout.setLayoutParams(containerLayout);

        if (!isSmall) {
            AppCompatButton leaveButton = new AppCompatButton(context);
            leaveButton.setLayoutParams(buttonsLayout);
            leaveButton.setBackgroundTintList(ColorStateList.valueOf(Util.getAccentColor(getContext())));
            leaveButton.setText(getResources().getString(R.string.hangup_menu_leave_call));
            leaveButton.setTextColor(Color.WHITE);
            // For a sole co-host in a multi-party call with visible remotes, Leave expands the
            // participant list instead of leaving. The flag makes the following
            // requestParentLayout choose PARTICIPANT_VIEW. In every other case the click goes to
            // the stored listener.
            leaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewCompat) {
                    if (isMultiParty() && hasVisibleRemotes() && isSoleCoHost()) {
                        participantsExpanded = true;
                        requestParentLayout();
                    } else {
                        clickListener.onClick(viewCompat);
                    }
                }
            });
            // The id is set even though this button has its own listener, so the stored
            // clickListener still sees LEAVE_CALL when the click is passed on.
            leaveButton.setId(HangupButton.LEAVE_CALL.viewId);
            menuLayout.addView(leaveButton);
        }

        AppCompatButton endCall = new AppCompatButton(context);
        endCall.setLayoutParams(buttonsLayout);
        endCall.setText(getResources().getString(R.string.hangup_menu_end_call_for_all));
        endCall.setBackgroundTintList(ColorStateList.valueOf(Util.getAccentColor(getContext())));
        endCall.setTextColor(Util.getAccentColor(getContext()));
        endCall.setTextColor(Color.WHITE);
        endCall.setOnClickListener(onClick);
        endCall.setId(HangupButton.END_CALL_FOR_ALL.viewId);
        menuLayout.addView(endCall);

        addView(menuLayout);
    }

    /**
     * Returns true if any given participant is a co-host, and false for an empty list.
     */
    private boolean hasCoHost(List<StateParticipant> participants) {
        for(StateParticipant participant : participants) {
            if (participant.isCoHost()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the PARTICIPANT_VIEW layout. It stretches this view to fill its parent (when layout
     * params exist), inflates the list layout and wires its two buttons to the shared listener.
     */
    private void showParticipantMenu(Context context, View.OnClickListener onClick) {
        removeAllViews();
        if (getLayoutParams() != null) {
            getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }

        LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        List<StateParticipant> participants = HLGssVideoManager.getInstance().getRemoteParticipants();

        // The layout is inflated with a null root, so its layout params are set explicitly on the
        // next line.
        ConstraintLayout constraintLayout = (ConstraintLayout) inflater.inflate(R.layout.participant_menu_end_call_layout, null);
        constraintLayout.setLayoutParams(containerLayout);

        RecyclerView participantMenu = constraintLayout.findViewById(R.id.recycler_participant_menu);
        participantMenu.setAdapter(participantAdapter = new ParticipantMenuAdapter(getContext(), participants, this));
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        participantMenu.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        Button endCallForAllButton = constraintLayout.findViewById(R.id.end_call_for_all);
        // The inflated buttons' XML ids are replaced with HangupButton ids so the shared listener
        // can recognise them. After this, findViewById with the XML ids no longer finds these
        // buttons.
        endCallForAllButton.setId(HangupButton.END_CALL_FOR_ALL.viewId);
        endCallForAllButton.setOnClickListener(onClick);


        Button leaveCallButton = constraintLayout.findViewById(R.id.leave_call);
        leaveCallButton.setId(HangupButton.LEAVE_CALL.viewId);
        leaveCallButton.setOnClickListener(onClick);

        this.leaveCallButton = leaveCallButton;
        // Leave starts disabled. A later requestParentLayout in this state enables it when the
        // local participant is not the sole co-host.
        leaveCallButton.setEnabled(false);

        setY(getPositionY());

        addView(constraintLayout);
    }

    /**
     * A remote co-host counts as visible, and failing that any non-anonymous remote does. With no
     * remotes, or only anonymous non-co-host ones, the result is false.
     */
    private boolean hasVisibleRemotes() {
        if (hasCoHost(HLGssVideoManager.getInstance().getRemoteParticipants())) {
            return true;
        }
        else {
            for(StateParticipant participant : HLGssVideoManager.getInstance().getRemoteParticipants()) {
                if (!participant.isAnonymous()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when there is no local participant.
     */
    private boolean isSoleCoHost() {
        boolean isCoHost = HLGssVideoManager.getInstance().getLocalParticipant() != null && HLGssVideoManager.getInstance().getLocalParticipant().isCoHost();
        return isCoHost && !hasCoHost(HLGssVideoManager.getInstance().getRemoteParticipants());
    }

    /**
     * Counts the entries in getParticipants(), so a list of three qualifies and a list of two does
     * not.
     */
    private boolean isMultiParty() {
        return HLGssVideoManager.getInstance().getParticipants().size() > 2;
    }

    /**
     * The order of checks matters. MHS_CALL is tested first, so a multi-party personal-room host
     * gets it even when another layout would match. NORMAL covers any call that is not
     * multi-party, where the local participant is not a co-host, or with no visible remotes. The
     * remaining cases split on participantsExpanded into SMALL (false) or PARTICIPANT_VIEW (true).
     */
    private LayoutState getAppropriateState() {
        if (isMhsCall()) {
            return LayoutState.MHS_CALL;
        } else if (isNormalLayout()) {
            return LayoutState.NORMAL;
        } else if (isSmallLayout()) {
            return LayoutState.SMALL;
        } else if (isParticipantLayout()) {
            return LayoutState.PARTICIPANT_VIEW;
        } else {
            // Just in case, probably won't happen
            return LayoutState.NORMAL;
        }
    }

    private boolean isPersonalRoom() {
        return HLGssVideoManager.getInstance().getSessionType().equals(SessionType.PERSONAL_ROOM);
    }

    private boolean isSmallLayout() {
        boolean isCoHost = HLGssVideoManager.getInstance().getLocalParticipant() != null && HLGssVideoManager.getInstance().getLocalParticipant().isCoHost();
        return isMultiParty() && isCoHost && hasVisibleRemotes() && !participantsExpanded;
    }

    /**
     * Host here means the local participant id equals the manager's host id. With no local
     * participant this is false.
     */
    private boolean isMhsCall() {
        boolean isHost = HLGssVideoManager.getInstance().getLocalParticipant() != null && HLGssVideoManager
            .getInstance()
            .getLocalParticipant()
            .getParticipantId()
            .equals(HLGssVideoManager.getInstance().getHostId());
        return isMultiParty() && isPersonalRoom() && isHost;
    }

    /**
     * This is the exact complement of the multi-party, co-host and visible-remotes combination
     * that SMALL and PARTICIPANT_VIEW share.
     */
    private boolean isNormalLayout() {
        boolean isCoHost = HLGssVideoManager.getInstance().getLocalParticipant() != null && HLGssVideoManager.getInstance().getLocalParticipant().isCoHost();
        return !isMultiParty() || !isCoHost || !hasVisibleRemotes();
    }

    /**
     * Visible remotes are not checked here, but getAppropriateState reaches this test only after
     * isNormalLayout has returned false.
     */
    private boolean isParticipantLayout() {
        boolean isCoHost = HLGssVideoManager.getInstance().getLocalParticipant() != null && HLGssVideoManager.getInstance().getLocalParticipant().isCoHost();
        return isMultiParty() && isCoHost && participantsExpanded;
    }

    @Override
    public BasePopoutMenuView buildMenu(Context context, View.OnClickListener onClick, PopoutMenuOptions options) {
        // Each build starts collapsed because the flag is cleared before the state is chosen.
        // PARTICIPANT_VIEW is therefore reached through the Leave button and requestParentLayout
        // rather than a fresh build.
        clickListener = onClick;
        participantsExpanded = false;
        state = getAppropriateState();
        switch (state) {
            case NORMAL:
                showHangupConfirm(context, onClick);
                break;
            case SMALL:
                showEndCallMenu(context, onClick, false);
                break;
            case PARTICIPANT_VIEW:
                showParticipantMenu(context, onClick);
                break;
            case MHS_CALL:
                showEndCallMenu(context, onClick, true);
                break;
        }
        return this;
    }

    @Override
    public void onRemoveParticipant(StateParticipant participant) {
        // Removal is not done here. The request is posted on the default EventBus for a subscriber
        // to handle.
        EventBus.getDefault().post(new OnUserWantsToRemoveParticipantEvent(participant));
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public void onMuteRequested(StateParticipant participant) {
        // Mute is requested only for a participant whose mic is on; otherwise nothing happens.
        if (participant.isMicOn()) {
            HLGssVideoManager.getInstance().muteParticipant(participant.getParticipantId());
        }
    }

    @Override
    public void onCoHostToggled(StateParticipant participant) {
        // Flips the participant's co-host flag from its current value.
        HLGssVideoManager.getInstance().setParticipantCoHost(participant.getParticipantId(), !participant.isCoHost());
    }

    @Override
    public boolean isPositionFixed() {
        // Only the participant view keeps a fixed position.
        return state == LayoutState.PARTICIPANT_VIEW;
    }

    @Override
    public void requestParentLayout() {
        // Calls the parent first, then compares the fresh state with the stored one. A change
        // rebuilds the layout with the stored clickListener, which relies on buildMenu having run.
        // For example, after Leave sets participantsExpanded, SMALL becomes PARTICIPANT_VIEW here.
        super.requestParentLayout();
        LayoutState newState  = getAppropriateState();
        if (newState != state) {
            state = newState;
            switch (newState) {
                case NORMAL:
                    showHangupConfirm(getContext(), clickListener);
                    break;
                case SMALL:
                    showEndCallMenu(getContext(), clickListener, false);
                    break;
                case PARTICIPANT_VIEW:
                    showParticipantMenu(getContext(), clickListener);
                    break;
                case MHS_CALL:
                    showEndCallMenu(getContext(), clickListener, true);
            }
        } else if (state == LayoutState.PARTICIPANT_VIEW) {
            // If the state is unchanged and still PARTICIPANT_VIEW, the list is redrawn and Leave
            // is enabled unless the local participant is the sole co-host. The adapter null check
            // also covers leaveCallButton, since showParticipantMenu assigns both.
            if (participantAdapter != null) {
                participantAdapter.notifyDataSetChanged();
                leaveCallButton.setEnabled(!isSoleCoHost());
            }
        }
    }
}
