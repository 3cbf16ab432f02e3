/*
 * Keeps a process-wide set of enabled permission names in static state: enable adds a name, check
 * tests membership and reset empties the set, and the constants below supply the names.
 */
package com.renvevex.lime.hlsdk.models;

import java.util.HashSet;
import java.util.Set;

public class HLPermissions {
    private HLPermissions(){}
    
    /**
     * Shared by every caller in the process; enabling a name twice keeps one entry, and a name
     * never enabled checks as false.
     */
    private static Set<String> enabledPermissions = new HashSet<>();
    
    public static final String SCREEN_CAPTURE = "screen_capture";
    public static final String DISCLAIMER = "disclaimer";
    public static final String CALL_ROLLOVER = "call_rollover";
    public static final String MANAGE_CONTACTS = "manage_contacts";
    public static final String ENTERPRISE_DIRECTORY = "directory";
    public static final String NOT_AVAILABLE_STATUS = "not_available_status";
    public static final String ONE_TIME_USE_LINKS = "one_time_use_links";
    public static final String ADD_TAG_AND_NOTE = "add_tag_and_note";
    public static final String HAS_PERSONAL_ROOM = "has_personal_room";
    
    public static boolean check(String permission) {
        return enabledPermissions.contains(permission);
    }
    
    public static void enable(String permission) {
        enabledPermissions.add(permission);
    }
    
    public static void reset() {
        // After this, check returns false for every name until enable is called again.
        enabledPermissions.clear();
    }
}
