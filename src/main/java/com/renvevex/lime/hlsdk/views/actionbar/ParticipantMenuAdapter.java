/*
 * RecyclerView adapter that shows one row per participant, with mute and remove icons and a
 * co-host switch, and forwards user actions to a ParticipantActionListener. The list is kept as
 * passed, so the caller's later changes show after a data-set refresh. Each view holder remembers
 * the participant it last bound, and its click and switch callbacks report that participant.
 * Enabled states depend on the host id read from HLGssVideoManager during binding.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.ParticipantRenderInfo;

import java.util.List;

public class ParticipantMenuAdapter extends RecyclerView.Adapter<ParticipantMenuAdapter.ParticipantMenuViewHolder> {

    /**
     * Same list object the constructor received; getItemCount and binding read it live.
     */
    private final List<StateParticipant> participants;
    private final ParticipantActionListener listener;
    private final Context context;

    public ParticipantMenuAdapter(Context context, List<StateParticipant> localParticipants, ParticipantActionListener listener) {
        participants = localParticipants;
        this.listener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public ParticipantMenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View participantRoleView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.participant_menu_row_layout, parent, false);
        return new ParticipantMenuViewHolder(participantRoleView);
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantMenuViewHolder holder, int position) {
        holder.bindParticipant(participants.get(position), position);
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    public class ParticipantMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private StateParticipant participant;
        private SwitchCompat coHostSwitch;
        private FrameLayout avatarFrame;
        private Drawable micOnIcon;
        private Drawable micOffIcon;

        public ParticipantMenuViewHolder(@NonNull View itemView) {
            super(itemView);

            // Both mic drawables are loaded once per holder through the theme manager's drawable
            // mapping, so binding only swaps between them.
            micOnIcon = ContextCompat.getDrawable(itemView.getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_mic_on));
            micOffIcon = ContextCompat.getDrawable(itemView.getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_mic_off));

            coHostSwitch = itemView.findViewById(R.id.participant_cohost_status);
            // The switch listener is registered once and stays in place, so the setChecked call in
            // bindParticipant also triggers onCheckedChanged.
            coHostSwitch.setOnCheckedChangeListener(this);
            avatarFrame = itemView.findViewById(R.id.participant_avatar);
            AppCompatImageView muteImage = itemView.findViewById(R.id.participant_mute);
            muteImage.setImageDrawable(micOnIcon);
            AppCompatImageView removeImage = itemView.findViewById(R.id.participant_remove);
            removeImage.setImageResource(R.drawable.hltheme_ic_phone_end);

            ((AppCompatImageView) itemView.findViewById(R.id.participant_mute)).setColorFilter(Util.getAccentColor(itemView.getContext()));

            // Mute and remove share this holder as their click listener; onClick tells them apart
            // by view id.
            itemView.findViewById(R.id.participant_mute).setOnClickListener(this);
            itemView.findViewById(R.id.participant_remove).setOnClickListener(this);
        }

        public void bindParticipant(StateParticipant participant, int position) {
            this.participant = participant;

            AppCompatImageView muteImage = itemView.findViewById(R.id.participant_mute);
            // The icon mirrors the participant's current mic state each time the row is bound.
            muteImage.setImageDrawable(participant.isMicOn() ? micOnIcon : micOffIcon);

            // Rows alternate by position: even positions get the dark color and odd positions the
            // light one, so position 0 is dark and position 1 light.
            itemView.findViewById(R.id.participant_row).setBackgroundColor(position % 2 == 0 ? itemView.getContext().getResources().getColor(R.color.dark_color_participant_row) : itemView.getContext().getResources().getColor(R.color.light_color_participant_row));
            ((TextView) itemView.findViewById(R.id.participant_name)).setText(participant.getName());

            ((TextView) itemView.findViewById(R.id.participant_title)).setText(participant.getTitle());
            ((TextView) itemView.findViewById(R.id.participant_location)).setText(participant.getLocation());

            BitmapUtils.getInstance().populateAvatarLayout(context, avatarFrame, new ParticipantRenderInfo(participant));

            // Because the switch listener is already attached, this call reaches onCheckedChanged,
            // where the value equals isCoHost() and the guard returns without notifying.
            coHostSwitch.setChecked(participant.isCoHost());
            // A null host id is replaced with an empty string so that equals can be called on it
            // safely.
            String hostId = HLGssVideoManager.getInstance().getHostId() != null ? HLGssVideoManager.getInstance().getHostId() : "";
            boolean isHost = hostId.equals(participant.getParticipantId());
            // The host's row cannot be demoted or removed. Other rows can always be removed, and
            // their switch is enabled only for participants who are not anonymous.
            if (isHost){
                coHostSwitch.setEnabled(false);
                itemView.findViewById(R.id.participant_remove).setEnabled(false);
            } else {
                coHostSwitch.setEnabled(!participant.isAnonymous());
                itemView.findViewById(R.id.participant_remove).setEnabled(true);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getLayoutPosition();
            if (v.getId() == R.id.participant_mute) {
                listener.onMuteRequested(participant);
            } else if (v.getId() == R.id.participant_remove) {
                listener.onRemoveParticipant(participant);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores changes that already match the model, such as those made by bindParticipant.
            // A real toggle is passed on unchanged; onCoHostToggled then computes the new state
            // from isCoHost(), and the participant object itself is not updated here.
            if (isChecked == participant.isCoHost()) return;
            listener.onCoHostToggled(participant);
        }
    }
}
