/*
 * RecyclerView adapter of participant cards used to choose who gives help and who receives help.
 * Both choices are stored as user-id strings on the adapter. bind compares each participant's user
 * id with them and highlights a matching card with the accent color, a label and an icon. A tap
 * only reports the participant and its position to ParticipantSelectionListener, so setting the
 * ids and refreshing the list is the listener's job. The constructor also builds a fixed roster of
 * twelve sample participants, which addDemoParticipant appends to the shared list one at a time.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.gss.ParticipantRenderInfo;

import java.util.ArrayList;
import java.util.List;

public class ParticipantRoleAdapter extends RecyclerView.Adapter<ParticipantRoleAdapter.ParticipantRoleViewHolder> {

    private final List<StateParticipant> participants;

    private final ParticipantSelectionListener selectionListener;

    /**
     * A card is highlighted as giving help only when its user id string equals this value;
     * resetUserIds sets it back to "".
     */
    public String giveHelpUserId = "";

    /**
     * Checked after giveHelpUserId in bind, so a user matching both ids is shown as giving help.
     */
    public String receiveHelpUserId = "";

    private final Context context;

    @NonNull
    @Override
    public ParticipantRoleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View participantRoleView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mode_menu_participant_role, parent, false);
        return new ParticipantRoleViewHolder(participantRoleView);
    }

    /**
     * Sample participants built once in the constructor; nextDemoIndex points at the next one to
     * append.
     */
    private List<StateParticipant> demoParticipants = new ArrayList<>();
    private int nextDemoIndex = 0;

    public ParticipantRoleAdapter(Context context, List<StateParticipant> localParticipants, ParticipantSelectionListener listener) {
        // The three arrays line up by index: entry i of each describes sample participant i.
        String[] names = new String[]{"Harry Potter", "Hermione Granger", "Ron Weasley", "Ginny Weasley",
                "Neville Longbottom", "Luna Lovegood",
                "Voldermort", "Severus Snape",
                "Draco Malfoy", "Albus Dumbledore",
                "Rubeus Hagrid", "Minerva McGonagall"};

        String[] occupations = new String[]{"Student", "Student", "Student", "Student",
                "Student", "Student",
                "Villain", "Complicated",
                "Complicated", "Headmaster",
                "Giant", "Professor"};

        String[] locations = new String[]{"Birmingham", "", "", "Alabaster", "Germany", "Nashville, TN", "", "", "", "NY", "", ""};
        // Each sample uses String.valueOf(i) for its first two fields and i for a numeric slot, so
        // the samples' ids run from "0" to "11".
        for (int i = 0; i < names.length; i++) {
            demoParticipants.add(new StateParticipant(String.valueOf(i), String.valueOf(i), names[i], null, null, null, true, null, true, true, null, null, null, null,
                    false, false, false, i, "", occupations[i], locations[i], "", ""));
        }

        // The caller's list is kept as is, so appending demo participants also grows that
        // caller-owned list.
        participants = localParticipants;
        selectionListener = listener;
        this.context = context;
    }

    /**
     * Appends the next sample and moves the cursor forward, wrapping at the roster size of 12:
     * after index 11 the cursor returns to 0, so the thirteenth call adds the first sample object
     * a second time.
     */
    public void addDemoParticipant() { //Debug
        participants.add(demoParticipants.get(nextDemoIndex));
        nextDemoIndex = (nextDemoIndex + 1) % 12;
        // Forces a full rebind, because the append is not reported as a single inserted item.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantRoleViewHolder holder, int position) {
        holder.bind(participants.get(position));
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    /**
     * The setters do not notify the adapter, so changes show only after the caller triggers a
     * rebind.
     */
    public void setGiveHelpUserId(String userId) {
        giveHelpUserId = userId;
    }

    public String getGiveHelpUserId() {
        return giveHelpUserId;
    }

    public void setReceiveHelpUserId(String userId) {
        receiveHelpUserId = userId;
    }

    public String getReceiveHelpUserId() {
        return receiveHelpUserId;
    }

    /**
     * Clears both selections; cards return to the unselected look on their next bind.
     */
    public void resetUserIds() {
        setGiveHelpUserId("");
        setReceiveHelpUserId("");
    }

    public class ParticipantRoleViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private View selectionLayout;
        private TextView selectionLabel;
        private CardView cardLayout;
        private TextView nameView;
        private TextView titleView;
        private TextView locationView;
        private FrameLayout avatarFrame;
        private AppCompatImageView modeImage;
        private StateParticipant participant;

        public ParticipantRoleViewHolder(@NonNull View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.contact_name);
            titleView = itemView.findViewById(R.id.extended_info_1);
            locationView = itemView.findViewById(R.id.extended_info_2);
            avatarFrame = itemView.findViewById(R.id.avatar);
            selectionLayout = itemView.findViewById(R.id.selection_layout);
            selectionLabel = itemView.findViewById(R.id.selection_label);
            // The accent color is applied once when the holder is created, not on each bind.
            selectionLabel.setTextColor(Util.getAccentColor(itemView.getContext()));
            modeImage = itemView.findViewById(R.id.mode_image);
            modeImage.setColorFilter(Util.getAccentColor(itemView.getContext()));
            cardLayout = itemView.findViewById(R.id.card_layout_container);

            // The whole card is the tap target, not just part of it.
            itemView.setOnClickListener(this);
        }

        public void bind(StateParticipant participant) {
            this.participant = participant;
            nameView.setText(participant.getName());
            // Empty fields use INVISIBLE rather than GONE, so the card keeps its space and cards
            // stay the same size from row to row.
            if (TextUtils.isEmpty(participant.getTitle())) {
                titleView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(participant.getTitle());
            }
            if (TextUtils.isEmpty(participant.getLocation())) {
                locationView.setVisibility(View.INVISIBLE);
            } else {
                locationView.setVisibility(View.VISIBLE);
                locationView.setText(participant.getLocation());
            }

            BitmapUtils.getInstance().populateAvatarLayout(context, avatarFrame, new ParticipantRenderInfo(participant));

            // Display Selection
            if (participant.getUserId().toString().equals(giveHelpUserId)) {
                // Give-help is checked before receive-help, and only one of the two looks can
                // apply to a card.
                cardLayout.setCardBackgroundColor(Util.getAccentColor(cardLayout.getContext()));
                selectionLayout.setVisibility(View.VISIBLE);
                selectionLabel.setText(R.string.GIVE_HELP);
                modeImage.setImageDrawable(ContextCompat.getDrawable(modeImage.getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_give_help_on)));
            } else if (participant.getUserId().toString().equals(receiveHelpUserId)) {
                // Same highlight as giving help, with the receive-help label and icon.
                cardLayout.setCardBackgroundColor(Util.getAccentColor(cardLayout.getContext()));
                selectionLayout.setVisibility(View.VISIBLE);
                selectionLabel.setText(R.string.RECEIVE_HELP);
                modeImage.setImageDrawable(ContextCompat.getDrawable(modeImage.getContext(), ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_receive_help_on)));
            } else {
                // Unselected cards get a white background and a hidden selection area; this also
                // resets cards that are being recycled from a selected row.
                cardLayout.setCardBackgroundColor(ContextCompat.getColor(cardLayout.getContext(), android.R.color.white));
                selectionLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // The position is taken when the tap happens, so it reflects the current layout rather
            // than the position at bind time.
            int position = getLayoutPosition();
            selectionListener.onParticipantSelected(participant, position);
        }
    }
}
