/*
 * A NamedEntity with an Integer id that sorts by name and prints a multi-line description.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.NamedEntity;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Workspace extends NamedEntity<Integer> implements Comparable<Workspace> {
    public Workspace(int id, String name) {
        super(id, name);
    }
    @Override
    public int compareTo(Workspace other) {
        // Case is ignored, so "Home" and "home" compare as 0.
        return getName().compareToIgnoreCase(other.getName());
    }
    @Override
    public String toString() {
        return super.toString() + "\n"
            + String.format("name: %s\nid: %s", getName(), getId());
    }
}
