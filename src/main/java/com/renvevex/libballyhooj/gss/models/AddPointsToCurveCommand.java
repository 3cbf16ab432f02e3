/*
 * State command that collects 2D points appended over time and, when read, sends them as nested
 * coordinate arrays instead of the parameters given at construction.
 */
package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collection;

import timber.log.Timber;

public class AddPointsToCurveCommand extends GssStateCommand {
    private ArrayList<PointF> points;

    public AddPointsToCurveCommand(String path, StateOperation stateOperation, Object parameters) {
        super(path, stateOperation, parameters);
        points = new ArrayList<>();
    }

    /**
     * Turns each PointF into a two-element Object array of doubles; for example, (1.5, 2) becomes
     * [1.5, 2.0].
     */
    private Object[] toPointArray(ArrayList<PointF> pointFArrayList) {
        Object[] pointArray = new Object[pointFArrayList.size()];
        for(int i = 0 ; i < pointFArrayList.size(); i++) {
            pointArray[i] = new Object[]{(double)pointFArrayList.get(i).x, (double)pointFArrayList.get(i).y};
        }

        return pointArray;
    }

    @Override
    public void appendParameters(ArrayList<?> parameters) {
        super.appendParameters(parameters);
        points.addAll((Collection<? extends PointF>) parameters);
    }

    @Override
    public Object getParameters() {
        // Ignores the constructor's parameters and returns only the accumulated points, which is
        // an empty array if nothing was appended.
        Timber.d("get parameters in AddPoints");
        return toPointArray(points);
    }

}
