/*
 * Holds the shared session state (schema version, participants keyed by participant id, role,
 * feature lists and the telestration) and applies incoming state commands to it. applyStateCommand
 * reads a path array and a GssStateCommand, dispatches on the collection name and operation,
 * mutates the telestration through the private add*2 builders or the objects' setters, and reports
 * each change to a GssSessionStateChangedListener. The upgrade-message checks compare
 * participants' highest supported schema with the state version or with each other. Photo-lock
 * queries delegate to the role, and the doc-sharing accessors return fixed "off" defaults.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.Curve;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.Pointer;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Objects;
import java8.util.Optional;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Base GssSession object including features, participants, and user state
 */
public abstract class GssSessionStateBase implements GssSessionState {

    /**
     * Schema version of this state; isNewerThanVersion compares a participant's highest supported
     * schema against it.
     */
    public final int version;

    /**
     * Keyed by participant id, because addStateParticipant uses getParticipantId as the key. The
     * constructor stores the caller's map reference, so later puts also land in that map.
     */
    public Map<String, StateParticipant> stateParticipants;

    /**
     * getPhotoLocks, getPhotoTransformationMatrix and isFrozen delegate to this, so it must be
     * non-null before any of them is called.
     */
    public Role role;

    /**
     * Defaults to 3 and is only read back through getMaxParticipantAllowed.
     */
    public int maxParticipantAllowed = 3;

    public List<Feature> enabledFeatures;
    /**
     * Both upgrade-message checks return false while this list is empty.
     */
    public List<Feature> disabledFeatures;

    /**
     * Every telestration change in applyStateCommand goes into this object; a SYSTEM UPDATE
     * replaces it wholesale.
     */
    public Telestration telestration;

    /**
     * Its entries are merged into stateParticipants by the constructor and setStateParticipants,
     * replacing any map entry with the same participant id.
     */
    public List<StateParticipant> participants = new ArrayList<>();

    public GssSessionStateBase(int version,
                        Map<String, StateParticipant> stateParticipants,
                        Role role,
                        Telestration telestration,
                        List<String> enabledFeatures,
                        List<String> disabledFeatures) {
        createParticipant("1", "111", "Quinlan");
        createParticipant("2", "222", "Marlow");
        createParticipant("3", "333", "Penrose");
        createParticipant("4", "444", "Hawkeye");
        createParticipant("5", "555", "Iron Man");
        createParticipant("6", "666", "Cap. America");
        createParticipant("7", "777", "Hulk");
        createParticipant("8", "888", "Black Widow");
        createParticipant("9", "999", "Thor");

        this.version = version;

        // Assigned before the loop so that addStateParticipant writes into the supplied map rather
        // than a null field.
        this.stateParticipants = stateParticipants;
        for (StateParticipant sp: participants) {
            addStateParticipant(sp);
        }

        this.role = role;
        this.telestration = telestration;
        // Both feature lists arrive as GSS name strings and are converted with
        // Feature.fromGssNames.
        this.enabledFeatures = Feature.fromGssNames(enabledFeatures);
        this.disabledFeatures = Feature.fromGssNames(disabledFeatures);

    }

    /**
     * Builds a participant whose user field is "user-" followed by
     * SystemClock.elapsedRealtimeNanos(), with the given id, participant id and display name. All
     * other fields are fixed literals.
     */
    private StateParticipant createParticipant(String id, String participantId, String name) {
        return new StateParticipant(
                id,
                "user-" + SystemClock.elapsedRealtimeNanos(),
                name,
                "",
                2,
                "",
                true,
                participantId,
                true,
                true,
                null,
                null,
                null,
                new ArrayList<>(),
                true,
                true,
                true,
                12.0,
                "",
                "",
                "",
                "LL",
                "#fff444");
    }

    /**
     * Returns true only when at least two participants exist, the disabled-feature list is
     * non-empty, and this participant's highest supported schema is greater than version. Example:
     * version 3 and supported schemas [2, 4] give max 4 > 3, so the result is true. An unknown
     * participant id or an empty schema list yields false.
     */
    @Override
    public boolean shouldShowOtherUserNeedsUpgradeMessage(String myParticipantId) {
        if (getStateParticipants().size() < 2) {
            return false;
        }

        if (getDisabledFeatures().isEmpty()) {
            return false;
        }

        // Each step maps an empty Optional through unchanged, so a missing participant falls to
        // orElse(false).
        return Optional.ofNullable(getStateParticipants().get(myParticipantId))
                .map(StateParticipant::getSupportedSchemas)
                .map(StreamSupport::stream)
                .map(GssSessionStateBase::maxSupportedSchema)
                .map(this::isNewerThanVersion)
                .orElse(false);
    }

    /**
     * Compares this participant's highest supported schema with that of one other participant and
     * returns true when the other's is higher. Both guards match
     * shouldShowOtherUserNeedsUpgradeMessage.
     */
    @Override
    public boolean shouldShowCurrentUserNeedsUpgradeMessage(String myParticipantId) {
        if (getStateParticipants().size() < 2) {
            return false;
        }
        if (getDisabledFeatures().isEmpty()) {
            return false;
        }

        // A missing participant or an empty schema list counts as 0.
        int mySchema = (int) Optional.ofNullable(getStateParticipants().get(myParticipantId))
                .map(StateParticipant::getSupportedSchemas)
                .map(StreamSupport::stream)
                .map(GssSessionStateBase::maxSupportedSchema)
                .map(max -> max.orElse(0))
                .orElse(0);

        // Takes the first participant whose id differs from myParticipantId, in the map's
        // iteration order. If there is none, or its schema list is empty, the value is 0.
        int otherSchema = (int) StreamSupport.stream(getStateParticipants().values())
                .filter(participant -> isDifferentParticipant(myParticipantId, participant))
                .findFirst()
                .map(StateParticipant::getSupportedSchemas)
                .map(StreamSupport::stream)
                .map(GssSessionStateBase::maxSupportedSchemaU)
                .map(max -> max.orElse(0))
                .orElse(0);

        // Example: my schemas [1, 2] give 2, the other's [3] give 3, so 3 > 2 and the result is
        // true. Equal values give false.
        return otherSchema > mySchema;
    }

    /**
     * items is a state path: items[1] names the collection and items[2] the item id, while the
     * last element names the attribute for UPDATE. CREATE parameters are a map from item id to
     * that item's attribute map; UPDATE and APPEND parameters are the raw new value. Most DELETE
     * branches notify onTelestrationDeleted and return at once. Other paths end with
     * onTelestrationChanged(participantId, false).
     */
    public void applyStateCommand(GssSessionStateChangedListener l, String[] items, String participantId, GssStateCommand command) {
        Timber.d("andr-1708" + "\n" + Arrays.toString(items) + "\n" + command.toString());


        // A NullPointerException, ClassCastException, IndexOutOfBoundsException or
        // NumberFormatException from malformed input is caught here. Processing then stops with no
        // listener call, and any changes already made stay in place.
        try {

            // For any CREATE outside pointers and ar_planes, the listener gets the new item's
            // zindex before the item is built. The zindex must arrive as an Integer.
            if (command.getStateOperation() == StateOperation.CREATE) {
                HashMap<String, HashMap<String, Object>> params;
                params = (HashMap) command.getParameters();
                HashMap<String, Object> values = params.get(items[2]);
                if (!TextUtils.equals(items[1], "pointers") && !TextUtils.equals(items[1], "ar_planes"))
                    l.onTelestrationDepthChanged(((Integer) Objects.requireNonNull(values.get("zindex")))
                            .floatValue());
            }

            // A path shorter than two elements is treated as a whole-telestration SYSTEM command
            // with an empty id.
            String itemsKey = "SYSTEM";
            String id = "";

            if (items.length >= 2) {
                itemsKey = items[1];
                id = items[2];
            }

            switch (itemsKey) {

                case "SYSTEM":
                    switch (command.getStateOperation()) {
                        case UPDATE:
                            // Replaces the telestration with one parsed from the parameter map.
                            // The listener is then called with true here, and again with false
                            // after the switch.
                            telestration = GssSessionStateDeserializer.parseTelestration((Map) command.getParameters());
                            l.onTelestrationChanged(participantId, true);
                            break;
                        case CLEAR_ALL:
                            // Empties the existing telestration in place.
                            // buildClearAllTelestrationCommand produces this operation.
                            getTelestration().clear();
                            l.onTelestrationCleared(participantId);
                            break;
                    }
                    break;
                case "curves":
                    switch (command.getStateOperation()) {
                        case CREATE:

                            // Non-map parameters are skipped silently, but the final change
                            // callback still fires.
                            if (command.getParameters() instanceof HashMap) {

                                Object[] points;
                                float zIndex;
                                String color;
                                String owner = "";
                                HashMap<String, HashMap<String, Object>> params;

                                params = (HashMap) command.getParameters();
                                HashMap<String, Object> values = params.get(items[2]);

                                owner = (String) values.get("owner");
                                points = (Object[]) values.get("points");

                                List<PointF> pointFS = new ArrayList<>();
                                // Each point must be a two-element Object[] of Double, and is
                                // converted to PointF(x, y). A null points entry throws and aborts
                                // the command.
                                for (Object point : Objects.requireNonNull(points)) {
                                    Object[] point1 = (Object[]) point;
                                    float x = ((Double) point1[0]).floatValue();
                                    float y = ((Double) point1[1]).floatValue();
                                    pointFS.add(new PointF(x, y));
                                }

                                // zindex must be an Integer. Color and owner may be null and are
                                // passed through as they are.
                                zIndex = ((Integer) Objects.requireNonNull(values.get("zindex"))).floatValue();
                                color = (String) values.get("color");

                                addCurve2(owner, id, pointFS, zIndex, color);
                            }

                            break;
                        case UPDATE:
                            // Only a color attribute is handled for curves. The parameter's
                            // toString() becomes the new color, and an unknown curve id is
                            // ignored.
                            if (TextUtils.equals(items[items.length - 1], "color")) {
                                Curve curve = getTelestration().getCurve(id);
                                if (curve != null)
                                    curve.setColor(command.getParameters().toString());
                            }
                            break;
                        // Returns early, so onTelestrationChanged is not called for deletions.
                        case DELETE:
                            getTelestration().removeCurve(id);
                            l.onTelestrationDeleted(participantId, id);
                            return;
                        case APPEND:
                            // Appends the parameter's [x, y] Double pairs to an existing curve in
                            // order. Nothing happens for an unknown id.
                            Curve curve = getTelestration().getCurve(id);
                            if (curve != null) {
                                Object[] points = ((Object[]) command.getParameters());
                                List<PointF> pointFS = new ArrayList<>();
                                for (Object point : points) {
                                    Object[] point1 = (Object[]) point;
                                    float x = ((Double) point1[0]).floatValue();
                                    float y = ((Double) point1[1]).floatValue();
                                    pointFS.add(new PointF(x, y));
                                }
                                curve.addPoints(pointFS);
                            }
                            break;
                    }
                    break;
                case "arrows":
                    switch (command.getStateOperation()) {
                        case CREATE:

                            String owner;
                            Object[] start;
                            Object[] end;
                            float zIndex;
                            String color;
                            // start and end must each be [x, y] Double arrays; missing start, end
                            // or zindex throws before the arrow is added.
                            if (command.getParameters() instanceof HashMap) {
                                HashMap<String, HashMap<String, Object>> params = (HashMap) command.getParameters();
                                HashMap<String, Object> values = params.get(items[2]);

                                owner = (String) values.get("owner");
                                start = (Object[]) Objects.requireNonNull(values.get("start"));
                                end = (Object[]) Objects.requireNonNull(values.get("end"));
                                zIndex = ((Integer) Objects.requireNonNull(values.get("zindex"))).floatValue();
                                color = (String) values.get("color");

                                float startX = ((Double) start[0]).floatValue();
                                float startY = ((Double) start[1]).floatValue();
                                PointF STart = new PointF(startX, startY);
                                float endX = ((Double) end[0]).floatValue();
                                float endY = ((Double) end[1]).floatValue();
                                PointF END = new PointF(endX, endY);

                                addArrow2(owner, id, STart, END, zIndex, color);
                            }
                            break;
                        case UPDATE:
                            // Example: for the path element "end" with parameters [0.5, 0.25], the
                            // arrow's end becomes PointF(0.5, 0.25) while its start is unchanged.
                            if (TextUtils.equals(items[items.length - 1], "end")) {
                                Arrow arrow = getTelestration().getArrow(id);
                                if (arrow != null) {
                                    end = (Object[]) command.getParameters();
                                    float endX = ((Double) end[0]).floatValue();
                                    float endY = ((Double) end[1]).floatValue();
                                    PointF END = new PointF(endX, endY);
                                    arrow.setEnd(END);
                                }
                            } else if (TextUtils.equals(items[items.length - 1], "color")) {
                                Arrow arrow = getTelestration().getArrow(id);
                                if (arrow != null)
                                    arrow.setColor(command.getParameters().toString());
                            }
                            break;
                        case DELETE:
                            getTelestration().removeArrow(id);
                            l.onTelestrationDeleted(participantId, id);
                            return;
                    }
                    break;
                case "push_pins":
                    switch (command.getStateOperation()) {
                        case CREATE:
                            // Reads position as an [x, y] Double pair. A null position throws
                            // through requireNonNull.
                            if (command.getParameters() instanceof HashMap) {

                                Object[] position;
                                float zIndex;
                                String color;
                                String owner = "";
                                HashMap<String, HashMap<String, Object>> params = (HashMap) command.getParameters();
                                HashMap<String, Object> values = params.get(items[2]);

                                owner = (String) values.get("owner");
                                position = (Object[]) values.get("position");
                                zIndex = ((Integer) Objects.requireNonNull(values.get("zindex"))).floatValue();
                                color = (String) values.get("color");

                                float x = ((Double) (Objects.requireNonNull(position))[0]).floatValue();
                                float y = ((Double) (position)[1]).floatValue();

                                addPushPin2(owner, id, new PointF(x, y), zIndex, color);
                            }
                            break;
                        case UPDATE:
                            // The last path element picks the attribute: position takes an [x, y]
                            // Double pair, color takes toString(), and zindex takes an Integer
                            // converted to float.
                            if (TextUtils.equals(items[items.length - 1], "position")) {
                                PushPin pushPin = getTelestration().getPushPin(id);
                                if (pushPin != null) {
                                    Object[] position = (Object[]) command.getParameters();
                                    float x = ((Double) position[0]).floatValue();
                                    float y = ((Double) position[1]).floatValue();
                                    pushPin.setPosition(new PointF(x, y));
                                }
                            } else if (TextUtils.equals(items[items.length - 1], "color")) {
                                PushPin pushPin = getTelestration().getPushPin(id);
                                if (pushPin != null)
                                    pushPin.setColor(command.getParameters().toString());
                            } else if (TextUtils.equals(items[items.length - 1], "zindex")) {
                                PushPin pushPin = getTelestration().getPushPin(id);
                                if (pushPin != null)
                                    pushPin.setZIndex(((Integer) command.getParameters()).floatValue());
                            }
                            break;
                        case DELETE:
                            getTelestration().removePushPin(id);
                            l.onTelestrationDeleted(participantId, id);
                            return;
                    }
                    break;
                case "ar_curves":
                    // Looked up before the operation switch, so UPDATE and APPEND share it. CREATE
                    // does not use it.
                    ARCurve curve1 = getTelestration().getARCurve(id);
                    switch (command.getStateOperation()) {
                        case CREATE:

                            if (command.getParameters() instanceof HashMap) {
                                HashMap<String, HashMap<String, Object>> params = (HashMap) command.getParameters();
                                HashMap<String, Object> values = params.get(items[2]);

                                String owner = (String) values.get("owner");
                                Object[] worldPoints = (Object[]) values.get("world_points");
                                String color = (String) values.get("color");
                                Object[] cmatrixArr = (Object[]) values.get("correction_matrix");
                                // World points and the correction matrix are passed through as raw
                                // Object[] values for addARCurve2 to convert.
                                addARCurve2(owner, id, worldPoints, color, cmatrixArr);
                            }

                            break;
                        case UPDATE:
                            if (curve1 != null) {
                                if (TextUtils.equals(items[items.length - 1], "color")) {
                                    curve1.setColor(command.getParameters().toString());
                                } else if (TextUtils.equals(items[items.length - 1], "world_points")) {
                                    // Replaces the whole point array, whereas APPEND below adds to
                                    // it.
                                    curve1.setPoints((Object[]) command.getParameters());
                                } else if (TextUtils.equals(items[items.length - 1], "correction_matrix")) {
                                    curve1.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(
                                            (Object[]) command.getParameters()));
                                }

                            }
                            break;
                        case APPEND:
                            if (curve1 != null) {
                                curve1.addPoints(((Object[]) command.getParameters()));
                            }
                            break;
                        case DELETE:
                            getTelestration().removeARCurve(id);
                            l.onTelestrationDeleted(participantId, id);
                            return;
                    }
                    break;
                case "ar_arrows":
                    switch (command.getStateOperation()) {
                        case CREATE:

                            // Vertices and vertex indices are read from surface_vertices and
                            // surface_vertex_indices; zindex must be an Integer or the command
                            // aborts.
                            if (command.getParameters() instanceof HashMap) {

                                HashMap<String, HashMap<String, Object>> params = (HashMap) command.getParameters();
                                HashMap<String, Object> values = params.get(items[2]);

                                String owner = (String) values.get("owner");
                                Object[] vertices = (Object[]) values.get("surface_vertices");
                                Object[] vertexIndices = (Object[]) values.get("surface_vertex_indices");
                                float zIndex = ((Integer) Objects.requireNonNull(values.get("zindex"))).floatValue();
                                String color = (String) values.get("color");
                                Object[] cmatrixArr = (Object[]) values.get("correction_matrix");
                                addARArrow2(owner, id, color, vertices, vertexIndices, cmatrixArr);
                            }
                            break;
                        case UPDATE:
                            // Vertex updates go through
                            // GssSessionStateDeserializer.toHomogeneousFloats, the same conversion
                            // addARArrow2 uses on create.
                            ARArrow arrow1 = getTelestration().getARArrow(id);
                            if (TextUtils.equals(items[items.length - 1], "surface_vertices")) {
                                if (arrow1 != null) {
                                    arrow1.setVertices(GssSessionStateDeserializer.toHomogeneousFloats(
                                            (Object[]) command.getParameters()));
                                }
                            } else if (TextUtils.equals(items[items.length - 1], "color")) {
                                if (arrow1 != null)
                                    arrow1.setColor(command.getParameters().toString());
                            } else if (TextUtils.equals(items[items.length - 1], "correction_matrix")) {
                                arrow1.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(
                                        (Object[]) command.getParameters()));
                            }
                            break;
                        case DELETE:
                            getTelestration().removeARArrow(id);
                            l.onTelestrationDeleted(participantId, id);
                            return;
                    }
                    break;
                case "ar_push_pins":

                    switch (command.getStateOperation()) {
                        case CREATE:

                            // Pose and correction matrix come as Object[] and are converted to
                            // float arrays in addARPushPin2.
                            if (command.getParameters() instanceof HashMap) {
                                HashMap<String, HashMap<String, Object>> params = (HashMap) command.getParameters();
                                HashMap<String, Object> values = params.get(items[2]);

                                String owner = (String) values.get("owner");
                                String color = (String) values.get("color");
                                float zIndex = ((Integer) Objects.requireNonNull(values.get("zindex"))).floatValue();
                                Object[] pose = (Object[]) values.get("pose");
                                Object[] cmatrixArr = (Object[]) values.get("correction_matrix");
                                addARPushPin2(owner, id, zIndex, color, pose, cmatrixArr);
                            }
                            break;
                        case UPDATE:
                            ARPushPin pushPin1 = getTelestration().getARPushPin(id);
                            if (pushPin1 != null) {
                                if (TextUtils.equals(items[items.length - 1], "zindex")) {
                                    // zindex must arrive as an Integer; it is stored as a float.
                                    pushPin1.setzIndex(Objects.requireNonNull((((Integer) command.getParameters()).floatValue())));
                                } else if (TextUtils.equals(items[items.length - 1], "color")) {
                                    pushPin1.setColor(command.getParameters().toString());
                                } else if (TextUtils.equals(items[items.length - 1], "pose")) {
                                    pushPin1.setPose(Utils.getFloatArrayFromObjectArray((Object[]) command.getParameters()));
                                } else if (TextUtils.equals(items[items.length - 1], "correction_matrix")) {
                                    pushPin1.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray((Object[]) command.getParameters()));
                                }
                            }
                            break;
                        case DELETE:
                            getTelestration().removeARPushPin(id);
                            l.onTelestrationDeleted(participantId, id);
                            return;
                    }
                    break;
                case "pointers":
                    switch (command.getStateOperation()) {
                        case CREATE:

                            // Unlike the other collections, coordinates here are parsed with
                            // Float.valueOf(toString()), so any numeric type is accepted. A
                            // non-numeric value throws NumberFormatException, which is caught
                            // above.
                            if (command.getParameters() instanceof HashMap) {

                                Object[] location;
                                String color;
                                String owner = "";
                                HashMap<String, HashMap<String, Object>> params;

                                params = (HashMap) command.getParameters();

                                HashMap<String, Object> values = params.get(items[2]);
                                owner = (String) values.get("owner");
                                location = (Object[]) values.get("location");
                                color = (String) values.get("color");

                                float x = Float.valueOf(Objects.requireNonNull(location)[0].toString());
                                float y = Float.valueOf(location[1].toString());

                                addPointer2(owner, id, new PointF(x, y), color);
                            }
                            break;
                        case UPDATE:
                            Pointer pointer = getTelestration().getPointer(id);
                            if (pointer != null) {
                                if (TextUtils.equals(items[items.length - 1], "location")) {
                                    Object[] location1 = (Object[]) command.getParameters();
                                    // Location updates, by contrast, require Double values, and
                                    // any other type throws ClassCastException.
                                    float x1 = ((Double) location1[0]).floatValue();
                                    float y1 = ((Double) location1[1]).floatValue();
                                    pointer.setLocation(new PointF(x1, y1));
                                } else if (TextUtils.equals(items[items.length - 1], "color")) {
                                    String color = (String) command.getParameters();
                                    pointer.setColor(color);
                                }
                            }
                            break;
                        // Uses break rather than return, so a pointer deletion fires both
                        // onTelestrationDeleted and the final onTelestrationChanged.
                        case DELETE:
                            getTelestration().removePointer(id);
                            l.onTelestrationDeleted(participantId, id);
                            break;
                    }
                    break;
            }
            // Also reached for an unrecognised collection key, where nothing was changed.
            l.onTelestrationChanged(participantId, false);
        } catch (NullPointerException | ClassCastException | IndexOutOfBoundsException
                | NumberFormatException e) {
        }
    }

    /**
     * Scans every map key and keeps the last one that differs from participantId, in iteration
     * order. With three or more participants, the choice depends on that order. Returns "" when no
     * other key exists.
     */
    public String getOtherParticipantId(String participantId) {
        String otherPId = "";
        for (Map.Entry<String, StateParticipant> entry : stateParticipants.entrySet()) {
            if (!TextUtils.equals(entry.getKey(), participantId))
                otherPId = entry.getKey();
        }
        return otherPId;
    }

    @Override
    public Map<String, PhotoLockType> getPhotoLocks() {
        return role.getPhotoLocks();
    }

    @Override
    public float[] getPhotoTransformationMatrix() {
        return role.getPhotoTransformationMatrix();
    }

    @Override
    public boolean isFrozen() {
        return role.isFrozen();
    }

    /**
     * The base state never requires a photo lock.
     */
    @Override
    public boolean isPhotoLockRequired() {
        return false;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public Map<String, StateParticipant> getStateParticipants() {
        return stateParticipants;
    }

    /**
     * Keyed by participant id, so adding a participant whose id is already present replaces the
     * earlier entry.
     */
    @Override
    public void addStateParticipant(StateParticipant stateParticipant) {
        stateParticipants.put(stateParticipant.getParticipantId(), stateParticipant);
    }

    /**
     * Swaps in a new map reference and then re-adds the participants list into it, overwriting
     * entries that share an id.
     */
    public void setStateParticipants(Map<String, StateParticipant> stateParticipants) {
        this.stateParticipants = stateParticipants;

        for (StateParticipant sp: participants)
            addStateParticipant(sp);
    }

    @Override
    public int getMaxParticipantAllowed() {
        return maxParticipantAllowed;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    @Override
    public Telestration getTelestration() {
        return telestration;
    }

    /**
     * An empty Optional, from an empty schema list, gives false. Otherwise the result is true only
     * when the maximum is strictly greater than version.
     */
    private Boolean isNewerThanVersion(Optional<Integer> maxVersion) {
        return maxVersion.isPresent() && maxVersion.get() > getVersion();
    }

    /**
     * Uses null-safe equality, so a null myParticipantId counts as different from every non-null
     * id.
     */
    private static boolean isDifferentParticipant(String myParticipantId, StateParticipant participant) {
        return !Objects.equals(myParticipantId, participant.getParticipantId());
    }

    /**
     * Returns an empty Optional when the stream is empty, which callers map to false or 0.
     */
    private static Optional<Integer> maxSupportedSchema(Stream<Integer> supportedSchemas) {
        return supportedSchemas.max(Integer::compare);
    }

    /**
     * Same computation as maxSupportedSchema; used by shouldShowCurrentUserNeedsUpgradeMessage for
     * the other participant.
     */
    private static Optional<Integer> maxSupportedSchemaU(Stream<Integer> supportedSchemas) {
        return supportedSchemas.max(Integer::compare);
    }

    /**
     * Builds the curve from already-parsed PointF values and adds it to the current telestration,
     * so the telestration must be non-null.
     */
    private void addCurve2(String owner, String id, List<PointF> points, float zIndex, String color) {
        Curve curve = new Curve();
        curve.setId(id);
        curve.setOwner(owner);
        curve.setColor(color);
        curve.setzIndex(zIndex);
        curve.setPoints(points);
        getTelestration().addCurve(curve);
    }

    /**
     * Converts the vertices with toHomogeneousFloats and the correction matrix with
     * Utils.getFloatArrayFromObjectArray before adding the arrow. The vertexIndices argument is
     * not read here.
     */
    private void addARArrow2(String owner, String id, String color, Object[] vertices,
                             Object[] vertexIndices, Object[] cmatrixArr) {
        ARArrow arrow = new ARArrow();
        arrow.setId(id);
        arrow.setOwner(owner);
        arrow.setColor(color);
        arrow.setVertices(GssSessionStateDeserializer.toHomogeneousFloats(vertices));
        arrow.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(cmatrixArr));
        getTelestration().addARArrow(arrow);
    }

    /**
     * World points are stored unconverted, and only the correction matrix becomes a float array.
     */
    private void addARCurve2(String owner, String id, Object[] worldPoints, String color,
                             Object[] cmatrixArr) {
        ARCurve curve = new ARCurve();
        curve.setId(id);
        curve.setOwner(owner);
        curve.setColor(color);
        curve.setPoints(worldPoints);
        curve.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(cmatrixArr));
        getTelestration().addARCurve(curve);
    }

    /**
     * Pointers carry no zindex, unlike the other 2D items.
     */
    private void addPointer2(String owner, String id, PointF pointF, String color) {
        Pointer pointer = new Pointer();
        pointer.setLocation(pointF);
        pointer.setId(id);
        pointer.setOwner(owner);
        pointer.setColor(color);
        getTelestration().addPointer(pointer);
    }

    /**
     * start and end are stored as the given PointF objects.
     */
    private void addArrow2(String owner,
                           String id,
                           PointF start,
                           PointF end,
                           float zIndex,
                           String color) {

        Arrow arrow = new Arrow();
        arrow.setId(id);
        arrow.setOwner(owner);
        arrow.setzIndex(zIndex);
        arrow.setColor(color);
        arrow.setStart(start);
        arrow.setEnd(end);
        getTelestration().addArrow(arrow);
    }

    /**
     * Stores the given position PointF and float zindex on a new pin, then adds it.
     */
    private void addPushPin2(String owner,
                             String id,
                             PointF pointF,
                             float zIndex,
                             String color) {
        PushPin pushPin = new PushPin();
        pushPin.setId(id);
        pushPin.setOwner(owner);
        pushPin.setZIndex(zIndex);
        pushPin.setColor(color);
        pushPin.setPosition(pointF);
        getTelestration().addPushPin(pushPin);
    }

    /**
     * Both pose and correction matrix pass through Utils.getFloatArrayFromObjectArray, matching
     * the per-field UPDATE handling in applyStateCommand.
     */
    private void addARPushPin2(String owner,
                               String id,
                               float zIndex,
                               String color,
                               Object[] pose,
                               Object[] cmatrixArr) {


        ARPushPin pushPin = new ARPushPin();
        pushPin.setId(id);
        pushPin.setOwner(owner);
        pushPin.setColor(color);
        pushPin.setzIndex(zIndex);
        pushPin.setPose(Utils.getFloatArrayFromObjectArray(pose));
        pushPin.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(cmatrixArr));
        getTelestration().addARPushPin(pushPin);
    }

    /**
     * The base state reports doc sharing as absent: null for ids, pages and maps, -1 for page
     * counts and indexes, and DOC_SHARING_OFF as the mode.
     */
    @Override
    public String getDocSharingUuid() {
        return null;
    }

    @Override
    public int getDocSharingTotalPages() {
        return -1;
    }

    @Override
    public int getDocSharingCurrentPage() {
        return -1;
    }

    @Override
    public SparseArray<DocSharingPageInfo> getDocSharingPages() {
        return null;
    }

    @Override
    public String getDocSharingPresenterParticipantId() {
        return null;
    }

    @Override
    public Map<String, Integer> getDocSharingParticipantPageShowing() {
        return null;
    }

    @Override
    public DocSharingModes getDocSharingMode() {
        return DocSharingModes.DOC_SHARING_OFF;
    }

    /**
     * Builds a CLEAR_ALL command keyed "telestration" with an empty parameter list. When applied
     * with a path shorter than two elements, it reaches the SYSTEM CLEAR_ALL branch.
     */
    @Override
    public GssStateCommand buildClearAllTelestrationCommand() {
        return new GssStateCommand("telestration", StateOperation.CLEAR_ALL, new ArrayList<>());
    }

    /**
     * The base state builds no co-op role command and returns null.
     */
    @Override
    public GssStateCommand buildUpdateCoopRolesCommand(String userId, String role) {
        return null;
    }
}
