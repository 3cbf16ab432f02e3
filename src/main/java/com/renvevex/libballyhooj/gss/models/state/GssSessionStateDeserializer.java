/*
 * Turns raw GSS state into doc-sharing, role, participant and telestration models; in that state,
 * arrays are Object[], decimals are Double and whole numbers are Integer. The entry points are
 * parseDocSharing, createRole, the two participant parsers and parseTelestration, which hands each
 * shape collection to a private per-shape parser. The schema version picks the layout: doc sharing
 * is read only for versions 6 to 9 and roles only for 1 to 9, and other versions throw
 * IllegalStateException. Fields are read with unchecked casts, so a value of the wrong type throws
 * ClassCastException and a missing required number or array throws NullPointerException.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.graphics.PointF;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.Curve;
import com.renvevex.libballyhooj.gss.models.DocSharingPageInfo;
import com.renvevex.libballyhooj.gss.models.Pointer;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.Optional;
import java8.util.function.Function;
import java8.util.function.Functions;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

/**
 * Translates raw GSS session state maps into session state model objects.
 */
public final class GssSessionStateDeserializer
{

    /**
     * Private constructor: only the static methods are used.
     */
    private GssSessionStateDeserializer()
    {
    }

    /**
     * surface_vertices gain w = 1 per xyz triple through toHomogeneousFloats, while
     * correction_matrix is copied into floats without padding.
     */
    private static ARArrow parseArArrow(String arrowId, Map<String, Object> arArrowData)
    {
        ARArrow arrow = new ARArrow();
        arrow.setId(arrowId);
        arrow.setVertices(toHomogeneousFloats((Object[])arArrowData.get("surface_vertices")));
        arrow.setColor((String)arArrowData.get("color"));
        arrow.setOwner((String)arArrowData.get("owner"));
        arrow.setCorrectionMatrix(
                Utils.getFloatArrayFromObjectArray((Object[])arArrowData.get("correction_matrix")));
        return arrow;
    }

    /**
     * Only resource_id is read; a missing key gives a page info with a null id.
     */
    public static DocSharingPageInfo parsePageInfo(Map<String, String> pageData)
    {
        return new DocSharingPageInfo(pageData.get("resource_id"));
    }

    public static DocSharing parseDocSharing(int version, Map<String, Object> docSharingData)
    {
        DocSharing docSharing;
        // Versions 6 to 9 share one layout, and any other version logs and throws. docSharing is
        // therefore always set when the switch exits normally.
        switch (version)
        {
            case 6:
            case 7:
            case 8:
            case 9:
                {
                    String uuid = (String)docSharingData.get("uuid");
                    DocSharingModes docSharingMode = DocSharingModes.DOC_SHARING_OFF;
                    // mode is unboxed, so a missing mode throws; a value other than 0, 1 or 2
                    // keeps the DOC_SHARING_OFF default.
                    switch (  (Integer)docSharingData.get("mode") )
                    {
                        case 0:
                            docSharingMode = DocSharingModes.DOC_SHARING_OFF;
                            break;
                        case 1:
                            docSharingMode = DocSharingModes.NAVIGATION_MODE;
                            break;
                        case 2:
                            docSharingMode = DocSharingModes.MARKUP_MODE;
                            break;
                    }
                    String presenterParticipantId = (String)docSharingData.get("presenter");
                    // current_page and total_pages must be present as Integers, because they are
                    // unboxed to int.
                    int currentPage = (Integer)docSharingData.get("current_page");
                    int totalPages = (Integer)docSharingData.get("total_pages");

                    SparseArray<DocSharingPageInfo> pageInfoMap = new SparseArray<>();
                    // Keys are decimal page indexes, so "2" becomes SparseArray key 2. A
                    // non-numeric key throws NumberFormatException, and a missing pages map throws
                    // at keySet.
                    Map<String, Map<String, String>> pages = (Map)docSharingData.get("pages");
                    Set<String> pageIndexes = pages.keySet();
                    for(String index : pageIndexes)
                    {
                        pageInfoMap.put(Integer.parseInt(index), parsePageInfo(pages.get(index)));
                    }
                    // Passed through as read, without checking value types, and shared with the
                    // returned DocSharing; an absent "showing" entry yields null.
                    Map<String, Integer> participantPageShowing = (Map)docSharingData.get("showing");

                    docSharing = new DocSharing(
                            uuid,
                            docSharingMode,
                            presenterParticipantId,
                            currentPage,
                            totalPages,
                            pageInfoMap,
                            participantPageShowing);
                    break;
                }
            default:
                Timber.e("doc_sharing is not supported in this version!");
                throw new IllegalStateException("Doc Sharing not supported in this version!");
        }
        return docSharing;
    }

    /**
     * The raw cast lets the stream lambdas treat each Object element as a map.
     */
    private static Map asMap(Object element) { return (Map)element; }

    /**
     * Turns a flat list of xyz coordinates into xyzw coordinates, inserting w = 1 after every third value.
     */
    public static float[] toHomogeneousFloats(Object[] ds)
    {
        // Null or empty input returns this empty array.
        float[] coordinates = {};

        if (ds != null && ds.length > 0)
        {
            int augmentedIndex = 0;
            // Leaves room for one extra w per xyz triple: 6 values give 8 slots.
            coordinates = new float[ds.length + ds.length/3];

            for (int i=0; i<ds.length; i++)
            {
                // augmentedIndex counts the w values already written. When the next write position
                // i + augmentedIndex is the fourth slot of a group, a 1 goes there first. In a
                // trace for 6 values, i = 3 lands on slot 3, so slot 3 gets 1 and the value moves
                // to slot 4, giving x0 y0 z0 1 x1 y1 z1 _.
                if ((i + augmentedIndex) % 4 > 2)
                {
                    coordinates[i + augmentedIndex] = 1;
                    augmentedIndex++;
                }
                // Each element must be a Double, since the cast to double unboxes through Double;
                // an Integer element throws ClassCastException.
                coordinates[i + augmentedIndex] = (float)((double)ds[i]);
            }
            // The loop writes a w only before a following value, so the last group's w is set
            // here, filling slot 7 in the 6-value trace.
            coordinates[coordinates.length - 1] = 1;
        }

        return coordinates;
    }

    /**
     * world_points are stored as the raw Object[] without conversion, unlike the xyzw vertices of
     * parseArArrow.
     */
    private static ARCurve parseArCurve(String curveId, Map<String, Object> curveData)
    {
        ARCurve curve = new ARCurve();
        curve.setId(curveId);
        curve.setPoints((Object[])curveData.get("world_points"));
        curve.setColor((String)curveData.get("color"));
        curve.setOwner((String)curveData.get("owner"));
        curve.setCorrectionMatrix(
                Utils.getFloatArrayFromObjectArray((Object[])curveData.get("correction_matrix")));
        return curve;
    }

    private static StateParticipant parseParticipant(Map<String, Object> participantMap)
    {
        // Participant parsing is delegated to the GssSessionStateFactory singleton.
        return GssSessionStateFactory.getInstance().getStateParticipantFromMap(participantMap);
    }

    public static Role createRole(int version, Map<String, Object> roleMap)
    {
        // Several versions share a role class: 5 to 7 use RoleSchema5 and 8 to 9 use RoleSchema8.
        // Each class receives the raw name and params.
        switch(version)
        {
            case 1:
                return new RoleSchema1((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
            case 2:
                return new RoleSchema2((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
            case 3:
                return new RoleSchema3((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
            case 4:
                return new RoleSchema4((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
            case 5:
            case 6:
            case 7:
                return new RoleSchema5((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
            case 8:
            case 9:
                return new RoleSchema8((String)roleMap.get("name"), (Map<String, Object>)roleMap.get("params"));
            default:
                throw new IllegalStateException("Unknown GSS schema version: " + version);
        }
    }

    public static Map<String, StateParticipant> parseParticipantArray( Object[] rawParticipants )
    {
        // The result is keyed by each participant's id; as with Collectors.toMap, two participants
        // with the same id throw IllegalStateException.
        return RefStreams.of(rawParticipants)
                .map(o -> asMap(o))
                .map( (rawParticipant) -> parseParticipant(rawParticipant) )
                .collect(Collectors.toMap(StateParticipant::getParticipantId, Functions.identity()));
    }

    private static ARPushPin parseArPushPin(
            String arPushPinId,
            Map<String, Object> arPushPinData)
    {
        // Unlike PushPin's [x, y] position, pose and correction_matrix come as flat number arrays
        // converted straight to float[].
        ARPushPin arPushPin = new ARPushPin();
        arPushPin.setId(arPushPinId);
        arPushPin.setOwner((String)arPushPinData.get("owner"));
        arPushPin.setColor((String)arPushPinData.get("color"));
        arPushPin.setzIndex((Integer)arPushPinData.get("zindex"));
        arPushPin.setPose(Utils.getFloatArrayFromObjectArray((Object[])arPushPinData.get("pose")));
        arPushPin.setCorrectionMatrix(
                Utils.getFloatArrayFromObjectArray((Object[])arPushPinData.get("correction_matrix")));
        return arPushPin;
    }

    public static Map<String, StateParticipant> parseParticipantMap(
            Map<String, Map<String, Object>> participantMaps)
    {
        // A null input map yields an empty result through the empty stream. The outer keys are
        // ignored and each entry is re-keyed by its participant id. The raw Stream and Map casts
        // bridge the untyped valuesStream helper.
        return (Map) ((Stream) Optional.ofNullable( participantMaps )
                .map( map -> valuesStream(map) ).orElse( RefStreams.empty() ))
                .map( (Function<Map, StateParticipant>) rawParticipant -> parseParticipant(rawParticipant) )
                .collect(Collectors.toMap(StateParticipant::getParticipantId, Functions.identity()));
    }

    private static Arrow parseArrow(String arrowId, Map<String, Object> arrowData)
    {
        Arrow arrow = new Arrow();
        arrow.setId(arrowId);
        // start and end are [x, y] arrays of Doubles, and any further elements are ignored.
        Object[] arrowStart = (Object[])arrowData.get("start");
        Object[] arrowEnd = (Object[])arrowData.get("end");
        arrow.setStart(new PointF(
                ((Double)arrowStart[0]).floatValue(),
                ((Double)arrowStart[1]).floatValue()));
        arrow.setEnd(new PointF(
                ((Double)arrowEnd[0]).floatValue(),
                ((Double)arrowEnd[1]).floatValue()));
        // zindex must arrive as an Integer; it is widened to float, so 3 becomes 3.0f.
        arrow.setzIndex(((Integer)arrowData.get("zindex")).floatValue());
        arrow.setColor((String)arrowData.get("color"));
        arrow.setOwner((String)arrowData.get("owner"));

        return arrow;
    }

    public static Telestration parseTelestration(Map<String, Object> telestrationExtras)
    {
        Telestration telestration = new Telestration();

        telestration.setId((String)telestrationExtras.get("uuid"));

        // Each of the seven shape collections is optional, and a missing key skips it. Entries map
        // a shape id to its data, and that id is passed to the parser.
        Map<String, Map<String, Object>> pointerMap =
                (Map<String, Map<String, Object>>)telestrationExtras.get("pointers");
        if (pointerMap != null)
            for (Map.Entry<String, Map<String, Object>> pointerKv : pointerMap.entrySet())
            {
                telestration.addPointer(parsePointer(pointerKv.getKey(), pointerKv.getValue()));
            }

        Map<String, Map<String, Object>> arrowMap =
                (Map<String, Map<String, Object>>)telestrationExtras.get("arrows");
        if (arrowMap != null)
            for (Map.Entry<String, Map<String, Object>> arrowKv : arrowMap.entrySet())
            {
                telestration.addArrow(parseArrow(arrowKv.getKey(), arrowKv.getValue()));
            }

        Map<String, Map<String, Object>> curveMap =
                (Map<String, Map<String, Object>>)telestrationExtras.get("curves");
        if (curveMap != null)
            for (Map.Entry<String, Map<String, Object>> curveKv : curveMap.entrySet())
            {
                telestration.addCurve(parseCurve(curveKv.getKey(), curveKv.getValue()));
            }

        Map<String, Map<String, Object>> pushPinMap =
                (Map<String, Map<String, Object>>)telestrationExtras.get("push_pins");
        if (pushPinMap != null)
            for (Map.Entry<String, Map<String, Object>> pushPinKv : pushPinMap.entrySet())
            {
                telestration.addPushPin(parsePushPin(pushPinKv.getKey(), pushPinKv.getValue()));
            }

        Map<String, Map<String, Object>> arCurveMap =
                (Map<String, Map<String, Object>>)telestrationExtras.get("ar_curves");
        if (arCurveMap != null)
            for (Map.Entry<String, Map<String, Object>> arCurveKv : arCurveMap.entrySet())
            {
                telestration.addARCurve(parseArCurve(arCurveKv.getKey(), arCurveKv.getValue()));
            }

        Map<String, Map<String, Object>> arArrowMap =
                (Map<String, Map<String, Object>>)telestrationExtras.get("ar_arrows");
        if (arArrowMap != null)
            for (Map.Entry<String, Map<String, Object>> arArrowKv : arArrowMap.entrySet())
            {
                telestration.addARArrow(parseArArrow(arArrowKv.getKey(), arArrowKv.getValue()));
            }

        Map<String, Map<String, Object>> arPushPinMap =
                (Map<String, Map<String, Object>>)telestrationExtras.get("ar_push_pins");
        if (arPushPinMap != null)
            for (Map.Entry<String, Map<String, Object>> arPushPinKv : arPushPinMap.entrySet())
            {
                telestration.addARPushPin(parseArPushPin(arPushPinKv.getKey(), arPushPinKv.getValue()));
            }

        return telestration;
    }

    private static Curve parseCurve(String curveId, Map<String, Object> curveData)
    {
        Curve curve = new Curve();
        curve.setId(curveId);
        // points is required here, unlike the optional collections in parseTelestration, so a
        // missing array throws at the loop. Each element is an [x, y] pair of Doubles.
        Object[] rawPoints = (Object[])curveData.get("points");
        List<PointF> points = new ArrayList<>();
        for (Object rawPoint : rawPoints)
        {
            Object[] rawPointCoords = (Object[])rawPoint;
            Double p1 = (Double)rawPointCoords[0];
            Double p2 = (Double)rawPointCoords[1];
            points.add(new PointF(p1.floatValue(), p2.floatValue()));
        }
        curve.setPoints(points);
        curve.setzIndex(((Integer)curveData.get("zindex")).floatValue());
        curve.setColor((String)curveData.get("color"));
        curve.setOwner((String)curveData.get("owner"));

        return curve;
    }

    /**
     * Wraps the map's values in a java8 stream so that parseParticipantMap can stream them.
     */
    private static Stream valuesStream(Map map) {return StreamSupport.stream(map.values());}

    private static Pointer parsePointer(String pointerId, Map<String, Object> pointerData)
    {
        Pointer pointer = new Pointer();
        pointer.setId(pointerId);
        // location is an [x, y] pair of Doubles.
        Object[] rawPos = (Object[])pointerData.get("location");
        pointer.setLocation(new PointF(((Double)rawPos[0]).floatValue(), ((Double)rawPos[1]).floatValue()));
        pointer.setColor((String)pointerData.get("color"));
        pointer.setOwner((String)pointerData.get("owner"));

        return pointer;
    }

    private static PushPin parsePushPin(String pushPinId, Map<String, Object> pushPinData)
    {
        PushPin pushPin = new PushPin();
        pushPin.setId(pushPinId);
        // position is an [x, y] pair of Doubles, and zindex is an Integer widened to float.
        Object[] pushPinPos = (Object[])pushPinData.get("position");
        pushPin.setPosition(new PointF(((Double)pushPinPos[0]).floatValue(), ((Double)pushPinPos[1]).floatValue()));
        pushPin.setZIndex(((Integer)pushPinData.get("zindex")).floatValue());
        pushPin.setColor((String)pushPinData.get("color"));
        pushPin.setOwner((String)pushPinData.get("owner"));

        return pushPin;
    }


}
