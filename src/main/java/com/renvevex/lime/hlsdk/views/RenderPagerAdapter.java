package com.renvevex.lime.hlsdk.views;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

/**
 * Pages of the render pager. There is one ParticipantLayout, shown on the current page: face to
 * face, a page holds four participants, up to the three pages that have dots; other roles have
 * one page.
 */
public class RenderPagerAdapter extends RecyclerView.Adapter<RenderPagerAdapter.RenderPageViewHolder> {
    private static final int PARTICIPANTS_PER_PAGE = 4;
    private static final int MAX_PAGES = 3;

    private final InCallActivity activity;
    private final ParticipantLayout renderLayout;
    private int pageCount;

    public RenderPagerAdapter(InCallActivity activity, int pages, ParticipantLayout renderLayout) {
        this.activity = activity;
        this.pageCount = pages;
        this.renderLayout = renderLayout;
    }

    public void setParticipantCount(int participantCount) {
        int pages = 1;
        if (HLGssVideoManager.getInstance().getLocalRoleType() == RoleType.FACE_TO_FACE) {
            int needed = (participantCount + PARTICIPANTS_PER_PAGE - 1) / PARTICIPANTS_PER_PAGE;
            pages = Math.max(1, Math.min(needed, MAX_PAGES));
        }
        if (pages != pageCount) {
            pageCount = pages;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RenderPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout page = new FrameLayout(parent.getContext());
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new RenderPageViewHolder(page);
    }

    /**
     * Pages next to the current one are bound too; only the current page takes the layout.
     */
    @Override
    public void onBindViewHolder(@NonNull RenderPageViewHolder holder, int position) {
        if (position == activity.renderViewPager.getCurrentItem()) {
            holder.refresh();
        }
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    public class RenderPageViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout page;

        public RenderPageViewHolder(@NonNull FrameLayout page) {
            super(page);
            this.page = page;
        }

        /**
         * Moves the participant layout onto this page.
         */
        public void refresh() {
            if (renderLayout.getParent() == page) {
                return;
            }
            if (renderLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) renderLayout.getParent()).removeView(renderLayout);
            }
            page.addView(renderLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
