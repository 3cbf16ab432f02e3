/*
 * Models one session participant as a mutable record of identity, media state, display details and
 * join time. It is built either through the long constructor or through the nested Builder, whose
 * build passes every field to that constructor. The constructor replaces a null schema list, view
 * window or camera type with a default, while most setters store values as given. Lists and arrays
 * are kept by reference, not copied, so a caller that later changes a passed list or array changes
 * the participant too. compareTo orders by join time and then by name, and toString gives a
 * multi-line dump.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StateParticipant implements Comparable<StateParticipant>{
    private String participantId;
    private String name;
    /**
     * Held as Object and read only through toString in isAnonymous, so any type whose string form
     * carries the prefix works there. It must be non-null for that check.
     */
    private Object userId;
    private String deviceId;
    private Integer videoProfile;
    private String status;
    private boolean cameraOn;
    private String openTokStreamId;
    private boolean mirrorX;
    private boolean mirrorY;
    private List<Integer> supportedSchemas;
    /**
     * The constructor's fallback is two zeros, while the Builder starts with nine zeros. A
     * participant built by the Builder therefore holds nine values unless setViewWindow supplies
     * another array.
     */
    private float[] viewWindow;
    private CameraType cameraType;
    private boolean micOn;
    private boolean coHost;
    /**
     * The primary sort key for compareTo. Only the relative order of values matters there.
     */
    private double joinedAt;
    private String avatarUrl;
    private String title;
    private String location;
    private List<String> supportedArChannels;
    private String userInitials;
    private String avatarColor;
    private boolean arCapable;
    /**
     * Three null-checked arguments get a fallback: supportedSchemas becomes a new empty list,
     * viewWindow becomes {0, 0} and cameraType becomes CameraType.DEFAULT. Every other argument,
     * supportedArChannels and the strings included, is stored exactly as passed, null included.
     */
    public StateParticipant(String participantId, Object userId, String name, String deviceId, Integer videoProfile, String status, boolean cameraOn, String openTokStreamId, boolean mirrorX, boolean mirrorY, List<Integer> supportedSchemas, float[] viewWindow, CameraType cameraType, List<String> supportedArChannels, boolean arCapable, boolean micOn, boolean coHost, double joinedAt, String avatarUrl, String title, String location, String userInitials, String avatarColor) {
        this.participantId = participantId;
        this.name = name;
        this.userId = userId;
        this.deviceId = deviceId;
        this.videoProfile = videoProfile;
        this.status = status;
        this.cameraOn = cameraOn;
        this.openTokStreamId = openTokStreamId;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
        this.supportedSchemas = supportedSchemas == null ? new ArrayList<>(0) : supportedSchemas;
        this.viewWindow = viewWindow == null ? new float[]{0.0f, 0.0f} : viewWindow;
        this.cameraType = cameraType == null ? CameraType.DEFAULT : cameraType;
        this.supportedArChannels = supportedArChannels;
        this.arCapable = arCapable;
        this.micOn = micOn;
        this.coHost = coHost;
        this.joinedAt = joinedAt;
        this.avatarUrl = avatarUrl;
        this.title = title;
        this.location = location;
        this.userInitials = userInitials;
        this.avatarColor = avatarColor;
    }


    /**
     * Sorting with this puts the earliest joiners first, so joinedAt 10.0 sorts before 12.5. On a
     * tie, String.compareTo orders by character code, so "Zoe" sorts before "ann" because capitals
     * come first.
     */
    @Override
    public int compareTo(StateParticipant stateParticipant) {
        // Join times are compared exactly, so only equal join times tie and fall back to name
        // order. On a tie, both names must be non-null.
        int joinAtDiff = Double.compare(this.joinedAt, stateParticipant.getJoinedAt());
        if (joinAtDiff == 0) {
            return this.name.compareTo(stateParticipant.getName());
        }
        return joinAtDiff;

    }

    public String getAvatarColor() {
        return avatarColor;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public double getJoinedAt() {
        return joinedAt;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getOpenTokStreamId() {
        return openTokStreamId;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the stored list itself, which is null when null was passed in. Changes made through
     * it alter this participant.
     */
    public List<String> getSupportedArChannels() {
        return supportedArChannels;
    }

    /**
     * Wraps the stored list in an unmodifiable view, so callers cannot add or remove through it.
     * Changes made to the underlying list through another reference still show through.
     */
    public List<Integer> getSupportedSchemas() {
        return Collections.unmodifiableList(supportedSchemas);
    }

    public String getTitle() {
        return title;
    }

    public Object getUserId() {
        return userId;
    }

    public String getUserInitials() {
        return userInitials;
    }

    /**
     * Unboxes the stored Integer, so a participant whose videoProfile is null throws
     * NullPointerException here. The Builder's default is 0.
     */
    public int getVideoProfile() {
        return videoProfile;
    }

    /**
     * True when userId's string form starts with "anon_", as for "anon_42", and false for
     * "user_7". The Builder leaves userId null unless setUserId is called, and a null userId makes
     * this throw NullPointerException.
     */
    public boolean isAnonymous() {
        return userId.toString().startsWith("anon_");
    }

    /**
     * Returns the stored array itself, so writes into it change this participant.
     */
    public float[] getViewWindow() {
        return viewWindow;
    }

    public boolean isArCapable() {
        return arCapable;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public boolean isCoHost() {
        return coHost;
    }

    public boolean isMicOn() {
        return micOn;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public void setArCapable(boolean capable) {
        this.arCapable = capable;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCameraOn(boolean cameraOn) {
        this.cameraOn = cameraOn;
    }

    /**
     * Stores null as given. The fallback to CameraType.DEFAULT applies only at construction.
     */
    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public void setCoHost(boolean coHost) {
        this.coHost = coHost;
    }

    /**
     * Changing this while the participant sits in a sorted collection leaves that collection's
     * order stale until it is re-sorted.
     */
    public void setJoinedAt(double v) {
        this.joinedAt = v;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMicOn(boolean micOn) {
        this.micOn = micOn;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setMirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
    }

    public void setOpenTokStreamId(String openTokStreamId) {
        this.openTokStreamId = openTokStreamId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSupportedArChannels(List<String> supportedArChannels) {
        this.supportedArChannels = supportedArChannels;
    }

    /**
     * Applies the constructor's rule again: null becomes a new empty list, so getSupportedSchemas
     * never wraps null.
     */
    public void setSupportedSchemas(List<Integer> supportedSchemas) {
        this.supportedSchemas = supportedSchemas == null ? new ArrayList<>(0): supportedSchemas;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoProfile(Integer videoProfile) {
        this.videoProfile = videoProfile;
    }

    /**
     * Stores the array as given, null included. The fallback to two zeros applies only in the
     * constructor.
     */
    public void setViewWindow(float[] viewWindow) {
        this.viewWindow = viewWindow;
    }

    /**
     * Collects values through chained setters, each returning this. Strings start as "", while
     * userId, userInitials and avatarColor start null. Numbers start at 0 and flags at false.
     * build may be called more than once, but participants built from one builder share the same
     * supportedSchemas list, supportedArChannels list and viewWindow array, because those are
     * passed by reference.
     */
    public static class Builder {
        private String participantId = "";
        private Object userId;
        private String name = "";
        private String deviceId = "";
        private Integer videoProfile = 0;
        private String status = "";
        private boolean cameraOn = false;
        private String openTokStreamId = "";
        private boolean mirrorX = false;
        private boolean mirrorY = false;
        private List<Integer> supportedSchemas = new ArrayList<>();
        private float[] viewWindow = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        private CameraType cameraType = CameraType.DEFAULT;
        private boolean micOn = false;
        private boolean coHost = false;
        private double joinedAt = 0;
        private String avatarUrl = "";
        private String title = "";
        private String location = "";
        private String userInitials;
        private String avatarColor;
        private List<String> supportedArChannels = new ArrayList<>();
        private boolean arCapable = false;

        /**
         * Null values set on the builder still pass through the constructor's fallbacks for
         * supportedSchemas, viewWindow and cameraType.
         */
        public StateParticipant build() {
            return new StateParticipant(participantId, userId, name, deviceId, videoProfile, status, cameraOn, openTokStreamId, mirrorX, mirrorY, supportedSchemas, viewWindow, cameraType, supportedArChannels, arCapable, micOn, coHost, joinedAt, avatarUrl, title, location, userInitials, avatarColor);
        }

        public Builder setArCapable(boolean arCapable) {
            this.arCapable = arCapable;
            return this;
        }

        public Builder setAvatarColor(String avatarColor) {
            this.avatarColor = avatarColor;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder setCameraOn(boolean cameraOn) {
            this.cameraOn = cameraOn;
            return this;
        }

        public Builder setCameraType(CameraType cameraType) {
            this.cameraType = cameraType;
            return this;
        }

        public Builder setCoHost(boolean coHost) {
            this.coHost = coHost;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setJoinedAt(double joinedAt) {
            this.joinedAt = joinedAt;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setMicOn(boolean micOn) {
            this.micOn = micOn;
            return this;
        }

        public Builder setMirrorX(boolean mirrorX) {
            this.mirrorX = mirrorX;
            return this;
        }

        public Builder setMirrorY(boolean mirrorY) {
            this.mirrorY = mirrorY;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setOpenTokStreamId(String openTokStreamId) {
            this.openTokStreamId = openTokStreamId;
            return this;
        }

        public Builder setParticipantId(String participantId) {
            this.participantId = participantId;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * A null set here is not replaced by the constructor, so the built participant's
         * getSupportedArChannels returns null.
         */
        public Builder setSupportedArChannels(List<String> supportedArChannels) {
            this.supportedArChannels = supportedArChannels;
            return this;
        }

        public Builder setSupportedSchemas(List<Integer> supportedSchemas) {
            this.supportedSchemas = supportedSchemas;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Must be called before isAnonymous is used on the built participant, because the default
         * here is null.
         */
        public Builder setUserId(Object userId) {
            this.userId = userId;
            return this;
        }

        public Builder setUserInitials(String userInitials) {
            this.userInitials = userInitials;
            return this;
        }

        /**
         * Accepts null, which the built participant stores and which then makes getVideoProfile
         * throw.
         */
        public Builder setVideoProfile(Integer videoProfile) {
            this.videoProfile = videoProfile;
            return this;
        }

        public Builder setViewWindow(float[] viewWindow) {
            this.viewWindow = viewWindow;
            return this;
        }
    }


    /**
     * Builds a header line and then one "label, tab, value" line per field, printing null fields
     * as "null" and the view window through Arrays.toString. supportedArChannels and arCapable are
     * not included.
     */
    @Override
    public String toString() {
        return ">>>>>>>> State Participant\n" +
        String.format("Paticipant id \t%s\n", participantId) +
        String.format("User id \t%s\n", userId) +
        String.format("Name \t%s\n", name) +
        String.format("DeviceId \t%s\n", deviceId)  +
        String.format("Video Profile \t%s\n", videoProfile) +
        String.format("Status \t%s\n", status) +
        String.format("Camera On \t%s\n", cameraOn) +
        String.format("OpenTok Stream id \t%s\n", openTokStreamId) +
        String.format("Mirror X \t%s\n", mirrorX) +
        String.format("Mirror Y \t%s\n", mirrorY) +
        String.format("Supported Schemas \t%s\n", supportedSchemas) +
        String.format("View Window \t%s\n", Arrays.toString(viewWindow)) +
        String.format("Camera Type \t%s\n", cameraType) +
        String.format("Mic on \t%s\n", micOn) +
        String.format("is co host \t%s\n", coHost)+
        String.format("Joined at \t%s\n", joinedAt) +
        String.format("Avatar url \t%s\n", avatarUrl) +
        String.format("Title \t%s\n", title) +
        String.format("Location \t%s\n", location) +
        String.format("User initials \t%s\n", userInitials) +
        String.format("Avatar color \t%s\n", avatarColor);
    }
}
