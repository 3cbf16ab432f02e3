/*
 * Builds a popout action-bar menu with a single erase entry and maps that entry between a fixed
 * numeric code and a view id generated at runtime. buildMenu clears existing children, builds one
 * ViewConfig for the entry, wraps it in a one-item group and passes it to populateSections with
 * the caller's click listener, which can map a clicked id back to its entry through findByViewId.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import android.content.Context;
import android.view.View;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.views.ViewConfig;
import com.renvevex.lime.hlsdk.views.ViewConfigGroup;

import java.util.ArrayList;
import java.util.Collections;

import java8.util.Optional;

public class EraseMenu extends BasePopoutMenuView {
    private static final int eraseCode = 0;

    public enum EraseItemId {
        VIEW_ERASE(0);
        
        public final int code;
        /**
         * Generated once when the enum initializes, so the id holds only within the running
         * process and must be looked up, not hard-coded.
         */
        public final int viewId = View.generateViewId();

        private EraseItemId(int i) {
            this.code = i;
        }

        /**
         * Linear scan over the constants; any id not produced here, such as another view's, gives
         * an empty Optional.
         */
        public static Optional<EraseItemId> findByViewId(int i) {
            for (EraseItemId eraseItemId : values()) {
                if (eraseItemId.viewId == i) {
                    return Optional.of(eraseItemId);
                }
            }
            return Optional.empty();
        }

        public static int viewIdForCode(int i) {
            for (EraseItemId eraseItemId : values()) {
                if (eraseItemId.code == i) {
                    return eraseItemId.viewId;
                }
            }
            // Only code 0 has an entry, so any other code returns -1.
            return -1;
        }
    }

    public EraseMenu(Context context) {
        super(context);
    }

    @Override // com.renvevex.lime.hlsdk.views.actionbar.BasePopoutMenuView
    public BasePopoutMenuView buildMenu(Context context, View.OnClickListener onClickListener, PopoutMenuOptions popoutMenuOptions) {
        // Clears earlier children so calling buildMenu again rebuilds the menu instead of
        // appending a second erase entry.
        removeAllViews();
        ArrayList<ViewConfig> arrayList = new ArrayList<>();
        ViewConfig.ViewConfigBuilder viewConfigBuilder = new ViewConfig.ViewConfigBuilder();
        // Code 0 resolves to VIEW_ERASE's generated id, and the icon is resolved through
        // ThemeManager.
        viewConfigBuilder.setFirstValue(EraseItemId.viewIdForCode(0)).setSecondValue(Integer.valueOf(ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_telestration_erase))).setThirdValue(Integer.valueOf(R.string.CONTENT_DESCRIPTION_ERASE)).setIndex(R.string.label_erase_all_erase_option);
        arrayList.add(viewConfigBuilder.build());
        populateSections(context, onClickListener, Collections.singletonList(new ViewConfigGroup(R.string.label_erase_undo_submenu, arrayList)), false);
        return this;
    }

    @Override // com.renvevex.lime.hlsdk.views.actionbar.BasePopoutMenuView
    public boolean isCollapsible() {
        return true;
    }

    @Override // com.renvevex.lime.hlsdk.views.actionbar.BasePopoutMenuView
    public boolean isPositionFixed() {
        return false;
    }
}
