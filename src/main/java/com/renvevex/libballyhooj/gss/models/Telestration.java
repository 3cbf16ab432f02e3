/*
 * Holds one telestration's annotations in seven separate maps, one per kind, each keyed by the
 * item's own id. Items are added one at a time, replaced wholesale through the set methods,
 * removed by id, or all dropped by clear. Because the maps are LinkedHashMaps, the listing methods
 * return items in first-insertion order, each time as a fresh copy. Nothing links one map to
 * another, so the same id may appear under several kinds at once.
 */
package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.model.IdentifiedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Telestration extends IdentifiedEntity<String> {

    /**
     * Re-putting an id that is already present replaces the value but keeps its original place in
     * iteration order, as LinkedHashMap does.
     */
    private final Map<String, Pointer> pointers = new LinkedHashMap<>();

    private final Map<String, Arrow> arrows = new LinkedHashMap<>();

    private final Map<String, Curve> curves = new LinkedHashMap<>();

    private final Map<String, PushPin> pushPins = new LinkedHashMap<>();

    private final Map<String, ARCurve> arCurves = new LinkedHashMap<>();

    private final Map<String, ARPushPin> arPushPins = new LinkedHashMap<>();

    private final Map<String, ARArrow> arArrows = new LinkedHashMap<>();

    /**
     * Adding an item whose id is already present replaces the earlier item. A null item throws
     * NullPointerException at getId.
     */
    public void addARArrow(ARArrow arrow) {
        arArrows.put(arrow.getId(), arrow);
    }

    public void addARCurve(ARCurve curve) {
        arCurves.put(curve.getId(), curve);
    }

    public void addARPushPin(ARPushPin pushPin) {
        arPushPins.put(pushPin.getId(), pushPin);
    }

    public void addArrow(Arrow arrow) {
        arrows.put(arrow.getId(), arrow);
    }

    public void addCurve(Curve curve) {
        curves.put(curve.getId(), curve);
    }

    public void addPointer(Pointer pointer) {
        pointers.put(pointer.getId(), pointer);
    }

    public void addPushPin(PushPin pushPin) {
        pushPins.put(pushPin.getId(), pushPin);
    }

    /**
     * Empties all seven maps, AR and non-AR alike.
     */
    public void clear() {
        pointers.clear();
        arrows.clear();
        curves.clear();
        pushPins.clear();
        arCurves.clear();
        arPushPins.clear();
        arArrows.clear();
    }

    /**
     * Returns null when no item has that id.
     */
    public ARArrow getARArrow(String arrowId) {
        return arArrows.get(arrowId);
    }

    /**
     * Copies the values into a new ArrayList, so callers may change the result, or keep iterating
     * while items are added or removed here, without touching the map.
     */
    public Collection<ARArrow> getARArrows() {
        return new ArrayList<>(arArrows.values());
    }

    public ARCurve getARCurve(String curveId) {
        return arCurves.get(curveId);
    }

    public Collection<ARCurve> getARCurves() {
        return new ArrayList<>(arCurves.values());
    }

    public ARPushPin getARPushPin(String pushPinId) {
        return arPushPins.get(pushPinId);
    }

    public Collection<ARPushPin> getARPushPins() {
        return new ArrayList<>(arPushPins.values());
    }

    public Arrow getArrow(String arrowId) {
        return arrows.get(arrowId);
    }

    public Collection<Arrow> getArrows() {
        return new ArrayList<>(arrows.values());
    }

    public Curve getCurve(String curveId) {
        return curves.get(curveId);
    }

    public Collection<Curve> getCurves() {
        return new ArrayList<>(curves.values());
    }

    public Pointer getPointer(String pointerId) {
        return pointers.get(pointerId);
    }

    public Collection<Pointer> getPointers() {
        return new ArrayList<>(pointers.values());
    }

    public PushPin getPushPin(String pushPinId) {
        return pushPins.get(pushPinId);
    }

    public Collection<PushPin> getPushPins() {
        return new ArrayList<>(pushPins.values());
    }

    /**
     * Reports whether an item was present by checking that Map.remove returned non-null. The
     * non-AR remove methods below drop the item without reporting.
     */
    public boolean removeARArrow(String arrowId) {
        return arArrows.remove(arrowId) != null;
    }

    public boolean removeARCurve(String arCurveId) {
        return arCurves.remove(arCurveId) != null;
    }

    public boolean removeARPushPin(String arPushpinId) {
        return arPushPins.remove(arPushpinId) != null;
    }

    public void removeArrow(String arrowId) {
        arrows.remove(arrowId);
    }

    public void removeCurve(String curveId) {
        curves.remove(curveId);
    }

    public void removePointer(String pointerId) {
        pointers.remove(pointerId);
    }

    public void removePushPin(String pushPinId) {
        pushPins.remove(pushPinId);
    }

    /**
     * Clears the map, then inserts the items in the Set's iteration order. If two items share an
     * id, only the later one remains. An empty set leaves the map empty, and a null set throws
     * after the map has already been cleared.
     */
    public void setARArrows(Set<ARArrow> arrows) {
        arArrows.clear();
        for (ARArrow arrow : arrows) {
            arArrows.put(arrow.getId(), arrow);
        }
    }

    public void setARCurves(Set<ARCurve> curves) {
        arCurves.clear();
        for (ARCurve curve : curves) {
            arCurves.put(curve.getId(), curve);
        }
    }

    public void setARPushPins(Set<ARPushPin> pushPins) {
        arPushPins.clear();
        for (ARPushPin pushPin : pushPins) {
            arPushPins.put(pushPin.getId(), pushPin);
        }
    }

    /**
     * Uses this.arrows because the parameter shadows the field. It follows the same
     * clear-then-refill rule as the AR setters.
     */
    public void setArrows(Set<Arrow> arrows) {
        this.arrows.clear();
        for (Arrow arrow : arrows) {
            this.arrows.put(arrow.getId(), arrow);
        }
    }

    public void setCurves(Set<Curve> curves) {
        this.curves.clear();
        for (Curve curve : curves) {
            this.curves.put(curve.getId(), curve);
        }
    }

    public void setPointers(Set<Pointer> pointers) {
        this.pointers.clear();
        for (Pointer pointer : pointers) {
            this.pointers.put(pointer.getId(), pointer);
        }
    }

    public void setPushPins(Set<PushPin> pushPins) {
        this.pushPins.clear();
        for (PushPin pushPin : pushPins) {
            this.pushPins.put(pushPin.getId(), pushPin);
        }
    }
}
