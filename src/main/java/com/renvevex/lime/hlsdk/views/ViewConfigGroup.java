/*
 * Groups ViewConfig entries under an integer kind, with a selected index and a last index that
 * default to -1; hasLastIndex and hasKind treat negative values as absent. The list passed to the
 * constructor is stored and returned as is, so addConfig and callers of getConfigs all change the
 * same list.
 */
package com.renvevex.lime.hlsdk.views;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class ViewConfigGroup {

    public final int getLastIndex() {
        return lastIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void addConfig(@NonNull final ViewConfig config) {
        configs.add(config);
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public int getKind() {
        return kind;
    }

    public List<ViewConfig> getConfigs() {
        return configs;
    }

    public ViewConfigGroup(int kind) {
        // Supplies a new ArrayList so addConfig always has a list it can grow.
        this(kind, new ArrayList<>());
    }

    public ViewConfigGroup(int kind, List<ViewConfig> configs) {
        this(kind , configs, -1, -1);
    }

    public ViewConfigGroup(int kind, List<ViewConfig> configs, int selectedIndex, int lastIndex) {
        this.kind = kind;
        this.configs = configs;
        this.selectedIndex = selectedIndex;
        this.lastIndex = lastIndex;
    }

    public boolean hasLastIndex() {
        return this.lastIndex >= 0;
    }

    public boolean hasKind() {
        return this.kind >= 0;
    }

    public boolean hasNoConfigs() {
        return this.configs.isEmpty();
    }

    private final int kind;
    private final List<ViewConfig> configs;
    private int selectedIndex;
    private int lastIndex;
}
