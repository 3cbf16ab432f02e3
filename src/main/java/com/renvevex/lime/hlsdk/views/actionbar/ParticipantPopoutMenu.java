/*
 * Popout menu that lists the remote participants from HLGssVideoManager in a vertical RecyclerView
 * and serves as that list's ParticipantActionListener. Mute and co-host changes go straight to the
 * video manager, while removal is posted as an event on the default EventBus. The menu is never
 * collapsible and its position is fixed, so setPositionY never moves it, and requestParentLayout
 * also rebinds the rows.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.OnUserWantsToRemoveParticipantEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ParticipantPopoutMenu extends BasePopoutMenuView implements ParticipantActionListener {

    private List<StateParticipant> remoteParticipants;

    private ParticipantMenuAdapter participantAdapter;

    public ParticipantPopoutMenu(Context context) {
        super(context);
    }

    @Override
    public BasePopoutMenuView buildMenu(Context context, View.OnClickListener listener, PopoutMenuOptions options) {
        // Clearing first makes repeated builds replace the content instead of stacking copies
        // inside this LinearLayout.
        removeAllViews();

        // The list is read once per build, and the adapter keeps this same reference.
        remoteParticipants = getParticipants();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ConstraintLayout container = (ConstraintLayout) inflater.inflate(R.layout.participant_menu_layout, null);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        RecyclerView recyclerView = container.findViewById(R.id.recycler_participant_menu);
        participantAdapter = new ParticipantMenuAdapter(getContext(), remoteParticipants, this);
        recyclerView.setAdapter(participantAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        addView(container);

        return this;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    public void onMuteRequested(StateParticipant participant) {
        // Only sends a mute request; a participant whose mic is already off is left untouched, and
        // there is no unmute path here.
        if (participant.isMicOn()) {
            HLGssVideoManager.getInstance().muteParticipant(participant.getParticipantId());
        }
    }

    @Override
    public void onCoHostToggled(StateParticipant participant) {
        // Requests the opposite of the co-host flag currently held by the participant object.
        HLGssVideoManager.getInstance().setParticipantCoHost(participant.getParticipantId(), !participant.isCoHost());
    }

    @Override
    public void onRemoveParticipant(StateParticipant participant) {
        // Removal is not done here; it is handed off to whichever component subscribes to this
        // event.
        EventBus.getDefault().post(new OnUserWantsToRemoveParticipantEvent(participant));
    }

    @Override
    public boolean isPositionFixed() {
        return true;
    }

    @Override
    public void requestParentLayout() {
        super.requestParentLayout();

        // The adapter is null until buildMenu has run; after that, every relayout request also
        // rebinds every row.
        if (participantAdapter != null) {
            participantAdapter.notifyDataSetChanged();
        }
    }

    private List<StateParticipant> getParticipants() {
        return HLGssVideoManager.getInstance().getRemoteParticipants();
    }
}
