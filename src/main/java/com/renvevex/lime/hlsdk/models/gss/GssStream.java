/*
 * Pairs a stream id with the Android View that displays it.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.view.View;

public interface GssStream
{
    String getStreamId2();

    View getView();
}
