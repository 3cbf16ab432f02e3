package com.renvevex.lime.hlsdk.views.actionbar;

/**
 * Callback to fire while popout menus show and hide {@link BasePopoutMenuView}
 */
public interface PopoutMenuCallback {
    /**
     * Neither method says which popout changed.
     */
    void onPopoutHidden();
    void onPopoutShown();
}
