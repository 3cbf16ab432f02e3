/*
 * Lays out video-call participant tiles in a ConstraintLayout, rebuilding everything on each
 * update: all children are removed, two 50% guidelines are re-added, and tiles are built for the
 * chosen mode. Two-party mode fills the whole area with each non-local participant. After 500 ms,
 * and only for a face-to-face local role, it adds the local participant as a picture-in-picture
 * tile in the top-end corner. Three- and multi-party modes place up to four participants in the
 * quadrants, and coop mode shows only the attached render view. Each tile is a FrameLayout with a
 * black backdrop and a centered avatar, the participant's stream view over it, and a name label on
 * top. The pending PIP post is shared state, cancelled at the start of each update so an old
 * callback cannot add a tile to a newer layout.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Constraints;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.BitmapUtils;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.ParticipantRenderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import timber.log.Timber;

/**
 * Callers choose the mode on every update; the layout keeps no participant list of its own between
 * updates.
 */
public class ParticipantLayout extends ConstraintLayout {

  /**
   * Set by attachRenderView and added to the layout only in COOP mode; each rebuild removes it
   * with every other child and re-adds it only when the mode is COOP.
   */
  private VideoRenderView renderView;
  /**
   * Both guidelines are recreated with new ids by every setup call, so constraint sets must be
   * built after setup has run and never kept across updates.
   */
  private Guideline horizontalGuideline;
  private Guideline verticalGuideline;
  /**
   * Holds the delayed PIP runnable; it is bound to the looper of the thread that constructs the
   * view and is emptied at the start of each updateLayoutState.
   */
  private final Handler pipHandler = new Handler();

  public ParticipantLayout(Context context) {
    super(context);
    // The quadrant and PIP constraint sets connect to getId(), so a layout built in code gets a
    // fresh id before setup runs.
    setId(View.generateViewId());
    setup(context);
  }

  public ParticipantLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // No id is generated here; getId() comes from whatever id the inflated attributes carry.
    setup(context);
  }

  /**
   * THREE_PARTY and MULTI_PARTY lead to the same four-quadrant arrangement in updateLayoutState.
   */
  public enum LayoutMode {
    TWO_PARTY,
    THREE_PARTY,
    MULTI_PARTY,
    COOP
  }

  public void reset() {
  }

  /**
   * Stores the render view and rebuilds with an empty list, so only COOP mode shows anything;
   * TWO_PARTY still posts the PIP check, which then finds no participants.
   */
  public void attachRenderView(VideoRenderView renderView, LayoutMode layoutMode) {
    this.renderView = renderView;
    List<ParticipantRenderInfo> participantRenderInfoList = new ArrayList<>();
    updateLayoutState(participantRenderInfoList, layoutMode);
  }

  /**
   * Uses FrameLayout params because the label goes into a tile's FrameLayout root, anchored
   * bottom-start with 8-unit margins; single-line END ellipsizing cuts long names with an ellipsis
   * instead of wrapping them.
   */
  private TextView createLabel(String labelName) {
    TextView label = new TextView(getContext());
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(
        (int) getResources().getDimension(R.dimen.dimen_8),
        (int) getResources().getDimension(R.dimen.dimen_8),
        (int) getResources().getDimension(R.dimen.dimen_8),
        (int) getResources().getDimension(R.dimen.dimen_8));
    params.gravity = Gravity.START | Gravity.BOTTOM;
    label.setLayoutParams(params);
    label.setId(View.generateViewId());
    label.setAlpha(0.87f);
    label.setShadowLayer(2, 2, 2, ContextCompat.getColor(getContext(), android.R.color.black));
    label.setSingleLine(true);
    label.setText(labelName);
    label.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    label.setTextSize(18);
    label.setEllipsize(TextUtils.TruncateAt.END);
    return label;
  }

  public void updateParticipantStreams(List<ParticipantRenderInfo> participantRenderInfoList,
      LayoutMode layoutMode) {
    Timber.d(">>andrsdk-393 updateParticipantStreams");
    // Same rebuild as attachRenderView but with the given list; a previously attached render view
    // is kept and shown again if the mode is COOP.
    updateLayoutState(participantRenderInfoList, layoutMode);
  }

  /**
   * Places the view in the lower-start quadrant: top at the horizontal guideline, bottom at the
   * parent bottom, start at this layout and end at the vertical guideline.
   */
  private ConstraintSet topLeftConstraints(int id) {
    ConstraintSet set;
    set = new ConstraintSet();
    set.connect(id, ConstraintSet.START, getId(), ConstraintSet.START);
    set.connect(id, ConstraintSet.END, verticalGuideline.getId(), ConstraintSet.END);
    set.connect(id, ConstraintSet.TOP, horizontalGuideline.getId(), ConstraintSet.TOP);
    set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
    return set;
  }

  /**
   * Removes every child from the view's current parent, because a view that still has a parent
   * cannot be added to another group. It then clones this layout's constraints, clears the entry
   * for the view's id and reapplies the set.
   */
  private void detachFromParent(View view) {
    ViewParent currentParent = view.getParent();
    if (currentParent instanceof ViewGroup) {
      ((ViewGroup) currentParent).removeAllViews();
    }
    ConstraintSet set = new ConstraintSet();
    set.clone(this);
    set.clear(view.getId());
    set.applyTo(this);
  }

  /**
   * Lower-start tile; the root is added before its constraints are applied so the set's id belongs
   * to a child of this layout.
   */
  private void addTopLeftParticipant(ParticipantRenderInfo participant) {
    FrameLayout root = new FrameLayout(getContext());
    root.setId(View.generateViewId());
    addView(root);
    topLeftConstraints(root.getId()).applyTo(this);
    populateParticipantView(participant, root);
  }

  /**
   * Builds a tile's layers in drawing order: a full-size black frame with the avatar centered at
   * avatar_placeholder_size, then the stream view over it, then the label on top. Without a stream
   * view only the avatar shows.
   */
  private void populateParticipantView(ParticipantRenderInfo participant,
      FrameLayout root) {
    FrameLayout avatarLayout = createAvatarLayout(participant);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.avatar_placeholder_size),
        (int) getResources().getDimension(R.dimen.avatar_placeholder_size));
    params.gravity = Gravity.CENTER;
    avatarLayout.setLayoutParams(params);
    FrameLayout frameLayout = new FrameLayout(getContext());
    frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    frameLayout.setBackgroundColor(Color.BLACK);
    frameLayout.addView(avatarLayout);
    root.addView(frameLayout);
    View streamView = participant.getStreamView();
    if (streamView != null) {
      // setup removed the old tiles from this layout, but the stream view still belongs to its
      // previous tile, so it must be detached before it can be added here.
      detachFromParent(streamView);
      root.addView(streamView);
      bottomLeftConstraints(streamView.getId()).applyTo(this);
      // Replaces any params left from the previous parent so the stream fills the tile.
      streamView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    String name = participant.getName2();
    // Anonymous participants with a custom name are marked as external users
    String sub = TextUtils.substring(participant.getParticipantId(), 0, 4);
    if (TextUtils.equals(sub, "anon") && name != null) {
      String anonymousName = name;
      // Drops the last two characters before comparing. For example, "Anonymous 3" becomes
      // "Anonymous" and is left unmarked, while "Visitor" becomes "Visit" and gets the
      // external-user suffix. Math.max keeps a one-character name from giving a negative end
      // index; such a name compares as empty.
      anonymousName = TextUtils.substring(anonymousName, 0, Math.max(0, anonymousName.length() - 2));
      if (TextUtils.equals(anonymousName, "Anonymous")) {
        // nothing to add
      } else {
        name += " " + getResources().getString(R.string.external_user);
      }
    }
    // isEmpty also covers a null name, so a nameless tile gets no label.
    if (!TextUtils.isEmpty(name)) {
      root.addView(createLabel(name));
    }
  }

  public static void addDelayedPipView(ParticipantLayout layout, ParticipantRenderInfo participant) {
    layout.addPipView(participant);
  }

  /**
   * Builds the local participant's PIP tile: a white-backed frame whose pip_border_screen padding
   * leaves a white border around the avatar and stream, sized and pinned by pipConstraints.
   */
  private void addPipView(ParticipantRenderInfo participant) {
    Timber.d(">>andrsdk-410 addPipView");
    FrameLayout root = new FrameLayout(getContext());
    root.setPadding((int) getResources().getDimension(R.dimen.pip_border_screen),
        (int) getResources().getDimension(R.dimen.pip_border_screen),
        (int) getResources().getDimension(R.dimen.pip_border_screen),
        (int) getResources().getDimension(R.dimen.pip_border_screen));
    root.setBackgroundColor(Color.WHITE);
    root.setId(View.generateViewId());
    addView(root);
    // Applied after addView so the cloned set already contains the new root.
    pipConstraints(root.getId()).applyTo(this);
    populateParticipantView(participant, root);
  }

  private void updateLayoutState(List<ParticipantRenderInfo> participantRenderInfoList, LayoutMode layoutMode) {
    Timber.d(">>andrsdk-398 updateLayoutState");
    // Cancel first: a PIP runnable posted by an earlier two-party layout would otherwise add a
    // tile to the layout built below.
    pipHandler.removeCallbacksAndMessages(null);
    // Clears all tiles and any render view and creates fresh guidelines before anything is placed.
    setup(getContext());
    StateParticipant localParticipant = HLGssVideoManager.getInstance().getLocalParticipant();
    for (ParticipantRenderInfo participant : participantRenderInfoList) {
      // Applies only when a local participant is set. Its stream view is detached here so it can be
      // re-added later, for example as the picture-in-picture tile.
      if (localParticipant != null
          && participant.getParticipantId().equals(localParticipant.getParticipantId())) {
        if (participant.getStreamView() != null) {
          detachFromParent(participant.getStreamView());
        }
      }
    }
    for (ParticipantRenderInfo participantRenderInfo : participantRenderInfoList) {
      Timber.d(participantRenderInfo.toString());
    }
    // layoutMode must not be null, since switching on a null enum throws NullPointerException.
    switch (layoutMode) {
      case TWO_PARTY:
        setupTwoPartyView(participantRenderInfoList);
        break;
      case MULTI_PARTY:
      case THREE_PARTY:
        setupFourPartyView(participantRenderInfoList);
        break;
      case COOP:
        addRenderView();
        break;
    }
  }

  /**
   * Adds the attached render view filling the layout and does nothing when none was attached; each
   * add gives it a new generated id.
   */
  private void addRenderView() {
    if (renderView != null) {
      FrameLayout.LayoutParams params =
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      renderView.setLayoutParams(params);
      renderView.setId(View.generateViewId());
      addView(renderView);
    }
  }

  /**
   * Runs from both constructors and every update. It clears all children, then adds a vertical and
   * a horizontal guideline at 50% that split the layout into the four quadrants used by the corner
   * sets.
   */
  private void setup(Context context) {
    removeAllViews();
    Timber.d(">>andrsdk-393 setup");
    verticalGuideline = new Guideline(getContext());
    LayoutParams layoutParams = new Constraints.LayoutParams(Constraints.LayoutParams.WRAP_CONTENT, Constraints.LayoutParams.WRAP_CONTENT);
    layoutParams.orientation = LayoutParams.VERTICAL;
    verticalGuideline.setLayoutParams(layoutParams);
    verticalGuideline.setId(View.generateViewId());
    verticalGuideline.setGuidelinePercent(0.5f);
    addView(verticalGuideline);
    horizontalGuideline = new Guideline(getContext());
    LayoutParams layoutParams2 = new Constraints.LayoutParams(Constraints.LayoutParams.WRAP_CONTENT, Constraints.LayoutParams.WRAP_CONTENT);
    layoutParams2.orientation = LayoutParams.HORIZONTAL;
    horizontalGuideline.setLayoutParams(layoutParams2);
    horizontalGuideline.setId(View.generateViewId());
    horizontalGuideline.setGuidelinePercent(0.5f);
    addView(horizontalGuideline);
  }

  private void addBottomLeftParticipant(ParticipantRenderInfo participant) {
    FrameLayout root = new FrameLayout(getContext());
    root.setId(View.generateViewId());
    addView(root);
    bottomLeftConstraints(root.getId()).applyTo(this);
    populateParticipantView(participant, root);
  }

  /**
   * Upper-start quadrant: top at the parent top, bottom at the horizontal guideline, start at this
   * layout and end at the vertical guideline.
   */
  private ConstraintSet bottomLeftConstraints(int id) {
    ConstraintSet set;
    set = new ConstraintSet();
    set.connect(id, ConstraintSet.START, getId(), ConstraintSet.START);
    set.connect(id, ConstraintSet.END, verticalGuideline.getId(), ConstraintSet.END);
    set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
    set.connect(id, ConstraintSet.BOTTOM, horizontalGuideline.getId(), ConstraintSet.BOTTOM);
    return set;
  }

  /**
   * Upper-end tile, built the same way as the other quadrant tiles.
   */
  private void addBottomRightParticipant(ParticipantRenderInfo participant) {
    FrameLayout root = new FrameLayout(getContext());
    root.setId(View.generateViewId());
    addView(root);
    bottomRightConstraints(root.getId()).applyTo(this);
    populateParticipantView(participant, root);
  }

  /**
   * Upper-end quadrant: start at the vertical guideline, end at this layout, top at this layout's
   * top and bottom at the horizontal guideline.
   */
  private ConstraintSet bottomRightConstraints(int id) {
    ConstraintSet set;
    set = new ConstraintSet();
    set.connect(id, ConstraintSet.START, verticalGuideline.getId(), ConstraintSet.START);
    set.connect(id, ConstraintSet.END, getId(), ConstraintSet.END);
    set.connect(id, ConstraintSet.TOP, getId(), ConstraintSet.TOP);
    set.connect(id, ConstraintSet.BOTTOM, horizontalGuideline.getId(), ConstraintSet.BOTTOM);
    return set;
  }

  private void addTopRightParticipant(ParticipantRenderInfo participant) {
    FrameLayout root = new FrameLayout(getContext());
    root.setId(View.generateViewId());
    addView(root);
    topRightConstraints(root.getId()).applyTo(this);
    populateParticipantView(participant, root);
  }

  /**
   * Lower-end quadrant: start at the vertical guideline, end at this layout, top at the horizontal
   * guideline and bottom at the parent bottom.
   */
  private ConstraintSet topRightConstraints(int id) {
    ConstraintSet set;
    set = new ConstraintSet();
    set.connect(id, ConstraintSet.START, verticalGuideline.getId(), ConstraintSet.START);
    set.connect(id, ConstraintSet.END, getId(), ConstraintSet.END);
    set.connect(id, ConstraintSet.TOP, horizontalGuideline.getId(), ConstraintSet.TOP);
    set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
    return set;
  }

  /**
   * Avatar loading is left to BitmapUtils.populateAvatarLayout, which fills the returned empty frame.
   */
  private FrameLayout createAvatarLayout(ParticipantRenderInfo participantInfo) {
    FrameLayout base = new FrameLayout(getContext());
    base.setId(View.generateViewId());
    BitmapUtils.getInstance().populateAvatarLayout(getContext(), base, participantInfo);
    return base;
  }

  /**
   * Pins all four edges to the parent. Two-party mode uses it for every remote participant, so
   * several remotes stack in the same bounds and the last one added draws on top.
   */
  private ConstraintSet fullConstraints(int id) {
    ConstraintSet set;
    set = new ConstraintSet();
    set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
    set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
    set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
    set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
    return set;
  }

  /**
   * Fills the quadrants in list order: first upper-start, second upper-end, third lower-start,
   * fourth lower-end. Entries past the fourth are not shown, and a shorter list leaves the later
   * quadrants empty.
   */
  private void setupFourPartyView(List<ParticipantRenderInfo> participantRenderInfoList) {
    ListIterator<ParticipantRenderInfo> participantsIterator;
    participantsIterator = participantRenderInfoList.listIterator();
    if (participantsIterator.hasNext()) {
      addBottomLeftParticipant(participantsIterator.next());
    }
    if (participantsIterator.hasNext()) {
      addBottomRightParticipant(participantsIterator.next());
    }
    if (participantsIterator.hasNext()) {
      addTopLeftParticipant(participantsIterator.next());
    }
    if (participantsIterator.hasNext()) {
      addTopRightParticipant(participantsIterator.next());
    }
  }

  private void setupTwoPartyView(List<ParticipantRenderInfo> participantRenderInfoList) {
    Timber.d(">>andrsdk-410 setupTwoPartyView");
    StateParticipant localParticipant = HLGssVideoManager.getInstance().getLocalParticipant();
    // With no local participant the id is empty, so every participant with a non-empty id gets a
    // full-size tile.
    String localParticipantId = localParticipant != null ? localParticipant.getParticipantId() : "";
    for (ParticipantRenderInfo participant : participantRenderInfoList) {
      if (!participant.getParticipantId().equals(localParticipantId)) {
        FrameLayout root = new FrameLayout(getContext());
        root.setId(View.generateViewId());
        addView(root);
        fullConstraints(root.getId()).applyTo(this);
        populateParticipantView(participant, root);
      }
    }
    // In face-to-face mode the local participant is added as a PIP view after a delay
    pipHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Reads the local participant again when the runnable fires rather than reusing the id
        // captured above; a newer updateLayoutState before the 500 ms pass cancels this post.
        String localParticipantId =
            HLGssVideoManager.getInstance().getLocalParticipant() != null ? HLGssVideoManager
                .getInstance().getLocalParticipant().getParticipantId() : "";
        // Outside the FACE_TO_FACE role, or without a stream view, the local participant is not
        // shown at all in two-party mode.
        if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.FACE_TO_FACE) {
          for (ParticipantRenderInfo participant : participantRenderInfoList) {
            if (participant.getParticipantId().equals(localParticipantId)) {
              if (participant.getStreamView() != null) {
                addDelayedPipView(ParticipantLayout.this, participant);
              }
            }
          }
        }
      }
    }, 500L);
  }

  /**
   * Unlike the quadrant sets, this starts from a clone of the current layout, so applying it
   * reapplies every child's constraints along with the PIP's fixed pip_screen_width by
   * pip_screen_height size and its pip_margin insets from the top and end.
   */
  private ConstraintSet pipConstraints(int id) {
    ConstraintSet set;
    set = new ConstraintSet();
    set.clone(this);
    set.connect(id, ConstraintSet.TOP, getId(), ConstraintSet.TOP);
    set.connect(id, ConstraintSet.END, getId(), ConstraintSet.END);
    set.constrainWidth(id, (int) getResources().getDimension(R.dimen.pip_screen_width));
    set.constrainHeight(id, (int) getResources().getDimension(R.dimen.pip_screen_height));
    set.setMargin(id, ConstraintSet.END, (int) getResources().getDimension(R.dimen.pip_margin));
    set.setMargin(id, ConstraintSet.TOP, (int) getResources().getDimension(R.dimen.pip_margin));
    return set;
  }
}
