/*
 * Shows the mode popout in which the local participant picks a collaboration role. It has two
 * layouts. The compact role list offers entries based on the local role and the participant count.
 * The full-size multi-party view lets the user pick a helper, then a receiver, from a three-column
 * grid of participants. buildMenu and requestParentLayout use isPositionFixed to choose between
 * the two layouts, and that check depends on collaborationMode, which only the SWITCH_ROLES option
 * sets to 1. Every tap comes back through onClick: ModeOption ids go to handleOptionClick, and the
 * back and finish buttons go to handleNavigation. The grid tap callback onParticipantSelected
 * advances selectionStep, while the RoleSelectionPresenter collects the chosen roles and applies
 * them.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.AnalyticsEvent;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.ViewConfig;
import com.renvevex.lime.hlsdk.views.ViewConfigGroup;
import com.renvevex.lime.hlsdk.views.roleselection.RoleSelectionPresenter;
import com.renvevex.lime.hlsdk.views.roleselection.RoleSelectionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

public class ModeMenuView extends BasePopoutMenuView implements View.OnClickListener, ParticipantSelectionListener {

    /**
     * Created only by showMultiPartyView, so it is null until the multi-party view has been shown
     * once.
     */
    private ParticipantRoleAdapter participantAdapter;
    private TextView stepMessageText;
    private TextView actionTitle;
    private TextView actionLabel;
    private AppCompatImageView actionImage;
    private RoleSelectionView roleController;

    private Button backButton;
    private Button finishButton;

    /**
     * Multi-party step: 1 means picking the helper, 2 means picking the receiver, and 3 means both
     * are picked and the finish button is shown.
     */
    private int selectionStep = 1;
    private List<StateParticipant> participants;
    /**
     * Set to 0 on every buildMenu call and to 1 by SWITCH_ROLES. It decides both isPositionFixed
     * for non-face-to-face roles and the multi-party title.
     */
    private int collaborationMode = 0;

    /**
     * Puts the local participant at position 0, ahead of the given participants, so the local user
     * is always the first cell of the grid.
     */
    private List<StateParticipant> withLocalParticipant(List<StateParticipant> participants) {
        List<StateParticipant> participantsWithLocal = new ArrayList<>();
        participantsWithLocal.add(HLGssVideoManager.getInstance().getLocalParticipant());
        for (StateParticipant participant : participants) {
            participantsWithLocal.add(participant);
        }

        return participantsWithLocal;
    }

    public ModeMenuView(Context context) {
        super(context);
        roleController = new RoleSelectionPresenter(context, HLGssVideoManager.getInstance());
    }

    /**
     * Builds the compact role list. The size is reset to wrap content because showMultiPartyView
     * may have stretched it to match the parent.
     */
    private void buildRoleMenu(Context context, OnClickListener onClickListener) {
        removeAllViews();

        if (getLayoutParams() != null) {
            getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        setY(getPositionY());

        List<ViewConfig> configs = new ArrayList<>();
        ViewConfigGroup group = new ViewConfigGroup(R.string.mode_menu_label);
        ViewConfig.ViewConfigBuilder configBuilder = new ViewConfig.ViewConfigBuilder();

        RoleType roleType = HLGssVideoManager.getInstance().getLocalRoleType();
        // A role outside the four cases returns without calling populateSections, which leaves the
        // menu empty after removeAllViews.
        switch (roleType) {
            case FACE_TO_FACE:
                // Uses the remote count, not the total. For example, with one remote the user gets
                // the two plain give/receive entries, and with two remotes the three-party list
                // below is built instead.
                if (HLGssVideoManager.getInstance().getRemoteParticipants().size() <= 1) {
                    configBuilder.setFirstValue(ModeOption.GIVE_HELP.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_GIVE_HELP)
                            .setIndex(R.string.GIVE_HELP);
                    group.addConfig(configBuilder.build());

                    configBuilder.setFirstValue(ModeOption.RECEIVE_HELP.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_RECEIVE_HELP)
                            .setIndex(R.string.RECEIVE_HELP);
                    group.addConfig(configBuilder.build());
                } else {
                    // The three-party list carries an explanation line and an f2f icon. Each of
                    // its entries also sets an extra label and a tap hint, and it is populated
                    // with true instead of false.
                    group.setLastIndex(R.string.three_party_mode_selection_explanation);
                    group.setSelectedIndex(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_on));

                    configBuilder.setFirstValue(ModeOption.GIVE_HELP.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_GIVE_HELP)
                            .setIndex(R.string.GIVE_HELP)
                            .setExtra(R.string.i_will_give_help)
                            .setPosition(R.string.tap_to_give_help);
                    group.addConfig(configBuilder.build());

                    configBuilder.setFirstValue(ModeOption.RECEIVE_HELP.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_RECEIVE_HELP)
                            .setIndex(R.string.RECEIVE_HELP)
                            .setExtra(R.string.i_need_help)
                            .setPosition(R.string.tap_to_receive_help);
                    group.addConfig(configBuilder.build());

                    configBuilder.setFirstValue(ModeOption.OBSERVE.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_observer_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_OBSERVE)
                            .setIndex(R.string.OBSERVE)
                            .setExtra(R.string.i_will_observe)
                            .setPosition(R.string.tap_to_observe);
                    group.addConfig(configBuilder.build());

                    populateSections(context, onClickListener, Collections.singletonList(group), true);
                    return;
                }
                break;
            case HELPER:
                if (!HLGssVideoManager.getInstance().isFaceToFaceModeDisabled()) {
                    configBuilder.setFirstValue(ModeOption.FACE_TO_FACE.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_FACE_TO_FACE)
                            .setIndex(R.string.FACE_TO_FACE);
                    group.addConfig(configBuilder.build());
                }
                // This branch counts getParticipants(), not getRemoteParticipants(). With fewer
                // than three entries the helper can swap straight to receiver; otherwise only
                // SWITCH_ROLES, which opens the multi-party picker, is offered.
                if (HLGssVideoManager.getInstance().getParticipants().size() < 3) {
                    configBuilder.setFirstValue(ModeOption.RECEIVE_HELP.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_RECEIVE_HELP)
                            .setIndex(R.string.RECEIVE_HELP);
                } else {
                    configBuilder.setFirstValue(ModeOption.SWITCH_ROLES.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_switch_roles))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_SWITCH_ROLES)
                            .setIndex(R.string.switch_roles);
                    group.addConfig(configBuilder.build());
                    // Returns early because this branch adds its own entry. Falling through would
                    // add the last built config a second time.
                    populateSections(context, this, Collections.singletonList(group), false);
                    return;
                }
                group.addConfig(configBuilder.build());
                break;
            case RECEIVER:
                if (!HLGssVideoManager.getInstance().isFaceToFaceModeDisabled()) {
                    configBuilder.setFirstValue(ModeOption.FACE_TO_FACE.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_FACE_TO_FACE)
                            .setIndex(R.string.FACE_TO_FACE);
                    group.addConfig(configBuilder.build());
                }
                // Same rule as the helper case, with the direct swap going the other way to
                // GIVE_HELP. Both branches share the single addConfig below.
                if (HLGssVideoManager.getInstance().getParticipants().size() < 3) {
                    configBuilder.setFirstValue(ModeOption.GIVE_HELP.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_GIVE_HELP)
                            .setIndex(R.string.GIVE_HELP);
                } else {
                    configBuilder.setFirstValue(ModeOption.SWITCH_ROLES.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_switch_roles))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_SWITCH_ROLES)
                            .setIndex(R.string.switch_roles);
                }
                group.addConfig(configBuilder.build());
                break;
            case OBSERVER:
                if (!HLGssVideoManager.getInstance().isFaceToFaceModeDisabled()) {
                    configBuilder.setFirstValue(ModeOption.FACE_TO_FACE.getViewId())
                            .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_f2f_off))
                            .setThirdValue(R.string.CONTENT_DESCRIPTION_FACE_TO_FACE)
                            .setIndex(R.string.FACE_TO_FACE);
                    group.addConfig(configBuilder.build());
                }

                // An observer is always offered SWITCH_ROLES, whatever the participant count.
                configBuilder.setFirstValue(ModeOption.SWITCH_ROLES.getViewId())
                        .setSecondValue(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_switch_roles))
                        .setThirdValue(R.string.CONTENT_DESCRIPTION_SWITCH_ROLES)
                        .setIndex(R.string.switch_roles);
                group.addConfig(configBuilder.build());
                break;
            default:
                return;
        }
        populateSections(context, onClickListener, Collections.singletonList(group), false);
    }

    private void handleNavigation(View view) {
        if (view.getId() == R.id.back_button) {
            // Going back to step 1 also clears both picks, through resetSelection in updateStepUi.
            setSelectionStep(1);
        } else if (view.getId() == R.id.finish_button) {
            // Finish is visible only at step 3, so by then the presenter holds both a helper and a
            // receiver.
            roleController.applyCoopRoles();
        }
    }

    private void handleOptionClick(View view, ModeMenuView.ModeOption modeOption) {
        switch (modeOption) {
            case SWITCH_ROLES:
                // Must be set before showMultiPartyView, which reads it to choose the
                // collaboration title. isPositionFixed also needs it to keep this layout on later
                // relayouts.
                collaborationMode = 1;
                showMultiPartyView(view.getContext());
                break;
            case FACE_TO_FACE: {
                EventBus.getDefault().post(new AnalyticsEvent("FaceToFace"));
                selectRole(RoleType.FACE_TO_FACE);
             }
                break;
            case GIVE_HELP: {
                EventBus.getDefault().post(new AnalyticsEvent("GiveHelp"));
                selectRole(RoleType.HELPER);
            }
            break;
            case RECEIVE_HELP: {
                EventBus.getDefault().post(new AnalyticsEvent("ReceiveHelp"));
                selectRole(RoleType.RECEIVER);
            }
            break;
            case OBSERVE: {
                EventBus.getDefault().post(new AnalyticsEvent("Observe"));
                selectRole(RoleType.OBSERVER);
            }
            break;
            default:
                break;
        }
    }

    private void selectRole(RoleType roleType) {
        // The role change always targets the local participant. Only the multi-party flow assigns
        // roles to other people.
        roleController.selectRole(HLGssVideoManager.getInstance().getLocalParticipant().getParticipantId(), roleType);
    }

    private void showMultiPartyView(Context context) {
        removeAllViews();

        // Stretches the popout to fill its parent; buildRoleMenu shrinks it back.
        if (getLayoutParams() != null) {
            getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        setY(getPositionY());
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The participant snapshot is taken each time this view is built, so people who join later
        // appear only after a rebuild.
        participants = withLocalParticipant(HLGssVideoManager.getInstance().getRemoteParticipants());
        // Inflating with a null root drops the root's XML layout params, so the params are set
        // explicitly on the next line.
        ConstraintLayout multiPartyLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.mode_menu_multi_party, null);
        multiPartyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        TextView audienceExplanation = multiPartyLayout.findViewById(R.id.textView3);
        audienceExplanation.setTextColor(Util.getAccentColor(getContext()));

        backButton = multiPartyLayout.findViewById(R.id.back_button);
        finishButton = multiPartyLayout.findViewById(R.id.finish_button);
        stepMessageText = multiPartyLayout.findViewById(R.id.step_message_text);

        actionTitle = multiPartyLayout.findViewById(R.id.action_title);
        actionTitle.setTextColor(Util.getAccentColor(getContext()));

        actionLabel = multiPartyLayout.findViewById(R.id.action_label);

        actionImage = multiPartyLayout.findViewById(R.id.action_image);
        actionImage.setColorFilter(Util.getAccentColor(getContext()));

        RecyclerView list = multiPartyLayout.findViewById(R.id.participant_list);

        // Must exist before setSelectionStep(1), because step 1 calls resetSelection on this
        // adapter.
        participantAdapter = new ParticipantRoleAdapter(getContext(), participants, this);

        if (collaborationMode == 1) {
            TextView multiPartyExplanation = multiPartyLayout.findViewById(R.id.mode_menu_title);
            multiPartyExplanation.setText(R.string.multi_party_mode_menu_title_collaboration_label);
        } else {
            TextView multiPartyExplanation = multiPartyLayout.findViewById(R.id.mode_menu_title);
            multiPartyExplanation.setText(R.string.multi_party_mode_menu_title_face_to_face_label);
        }

        list.setAdapter(participantAdapter);
        list.setLayoutManager(new GridLayoutManager(context, 3));

        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        // Must follow all the findViewById calls, since updateStepUi writes to the buttons, title,
        // label, image and step text.
        setSelectionStep(1);

        addView(multiPartyLayout);
    }

    /**
     * Clears the picks both in the presenter and in the grid highlighting, so the two cannot
     * disagree.
     */
    private void resetSelection() {
        roleController.clearRoles();
        participantAdapter.resetUserIds();
        participantAdapter.notifyDataSetChanged();
    }

    @Override
    public void reset() {
        // Skipped when the multi-party view was never built, because there is no adapter to reset.
        if (participantAdapter != null) {
            resetSelection();
        }
    }

    private void setSelectionStep(int step) {
        selectionStep = step;
        updateStepUi();
    }

    private void updateStepUi() {
        switch (selectionStep) {
            case 1:
                // Entering step 1 always discards any earlier helper and receiver picks.
                resetSelection();
                backButton.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.INVISIBLE);
                actionTitle.setText(getContext().getString(R.string.multi_party_mode_menu_select_helper));
                actionLabel.setText(getContext().getString(R.string.multi_party_mode_menu_select_helper_label));
                actionImage.setImageDrawable(ContextCompat.getDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_off)));
                stepMessageText.setText(getContext().getString(R.string.multi_party_mode_menu_steps, String.valueOf(selectionStep)));
                break;
            case 2:
                backButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.INVISIBLE);

                actionTitle.setText(getContext().getString(R.string.multi_party_mode_menu_select_receiver));
                actionLabel.setText(getContext().getString(R.string.multi_party_mode_menu_select_receiver_label));
                actionImage.setImageDrawable(ContextCompat.getDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off)));
                stepMessageText.setText(getContext().getString(R.string.multi_party_mode_menu_steps, String.valueOf(selectionStep)));
                break;
            case 3:
                backButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);

                actionTitle.setText(getContext().getString(R.string.multi_party_mode_menu_select_receiver));
                actionLabel.setText(getContext().getString(R.string.multi_party_mode_menu_select_receiver_label));
                actionImage.setImageDrawable(ContextCompat.getDrawable(getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_off)));
                // Step 3 keeps the receiver prompt and shows "2" as the step number, because the
                // user can still change the receiver and is counted as being on the second of the
                // two picks.
                stepMessageText.setText(getContext().getString(R.string.multi_party_mode_menu_steps, String.valueOf(2)));
                break;
            default:
                break;
        }
    }

    @Override
    public BasePopoutMenuView buildMenu(Context context, OnClickListener onClickListener, PopoutMenuOptions popoutMenuOptions) {
        // Each fresh open starts outside collaboration mode. A helper, receiver or observer
        // therefore gets the compact list first, even with several remotes.
        collaborationMode = 0;

        if (isPositionFixed()) {
            showMultiPartyView(context);
        } else {
            // Passes this view as the listener, in place of the one supplied, so that all taps
            // reach onClick.
            buildRoleMenu(context, this);
        }

        return this;
    }

    @Override
    public void onParticipantSelected(StateParticipant participant, int position) {
        // In step 1 any participant, including the local one, can be made helper. The tap then
        // moves the view on to the receiver step.
        if (selectionStep == 1) {
            roleController.setHelperName(participant.getParticipantId());
            participantAdapter.setGiveHelpUserId(participant.getUserId().toString());
            setSelectionStep(2);
        } else {
            // A tap on the chosen helper is ignored in steps 2 and 3. A tap on someone else in
            // step 3 replaces the receiver and stays at step 3.
            if (!participantAdapter.getGiveHelpUserId().equals(participant.getUserId().toString())) {
                roleController.setReceiverName(participant.getParticipantId());
                participantAdapter.setReceiveHelpUserId(participant.getUserId().toString());
                setSelectionStep(3);
            }
        }
        // Runs on every tap, including an ignored one, so the grid highlights always follow the
        // adapter's ids.
        participantAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public boolean isPositionFixed() {
        StateParticipant localParticipant = HLGssVideoManager.getInstance().getLocalParticipant();

        // Without a local participant the compact list is used.
        if (localParticipant == null) {
            return false;
        } else {
            int participantCount = HLGssVideoManager.getInstance().getRemoteParticipants().size();
            if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.FACE_TO_FACE) {
                // Worked example: a face-to-face user with 2 remotes gets true and the grid, while
                // one with 1 remote gets false and the list.
                return participantCount > 1;
            } else {
                // For other roles, the grid needs both more than one remote and an earlier
                // SWITCH_ROLES tap.
                return participantCount > 1 && collaborationMode == 1;
            }
        }
    }

    @Override
    public void requestParentLayout() {
        super.requestParentLayout();

        // Unlike buildMenu, this does not reset collaborationMode, so a switched-roles grid stays
        // in place. However, showMultiPartyView restarts at step 1, so a relayout clears any picks
        // in progress.
        if (isPositionFixed()) {
            showMultiPartyView(getContext());
        } else {
            buildRoleMenu(getContext(), this);
        }
    }

    @Override
    public void onClick(View view) {
        // Any id that is not a ModeOption falls to handleNavigation, which acts only on the back
        // and finish button ids.
        ModeMenuView.ModeOption.fromViewId(view.getId()).ifPresentOrElse(
                option -> handleOptionClick(view, option),
                () -> handleNavigation(view)
        );
    }

    public enum ModeOption {
        FACE_TO_FACE,
        GIVE_HELP,
        RECEIVE_HELP,
        OBSERVE,
        SWITCH_ROLES;

        /**
         * Generated once per constant at enum initialisation, so the ids are unique among
         * generated ids in the process but not stable across runs.
         */
        public final int viewId = View.generateViewId();

        public int getViewId() {
            return viewId;
        }

        /**
         * Does a linear scan over the five constants and returns empty for ids that belong to
         * other views.
         */
        public static Optional<ModeOption> fromViewId(int viewId) {
            for (ModeOption value : values()) {
                if (value.viewId == viewId) {
                    return Optional.of(value);
                }
            }
            return Optional.empty();
        }
    }
}
