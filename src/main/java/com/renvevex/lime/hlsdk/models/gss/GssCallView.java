/*
 * Declares what a call screen offers the SDK: hooks for session readiness and participant updates,
 * control over placeholders, the active stream and per-stream resolution, and lifecycle calls
 * (resume, pause, release, start and end). It also exposes LiveData feeds for connection state and
 * call statistics snapshots.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.view.View;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsSnapshot;
import com.renvevex.lime.hlsdk.models.renderer.BufferRing;

import java.util.Collection;
import java.util.List;

/**
 * Manages views displayed on screen during a call
 */

public interface GssCallView {

    void onSessionReady(GssSessionReadyInfo sessionReadyInfo);

    void updateParticipant(StateParticipant sp, String userCardId);

    void setRenderBuffer(BufferRing renderBuffer);

    void showMessage(String message);

    void setPreferredResolution(String streamId, int width, int height);

    void clearParticipants();

    void removeParticipant(String streamId);

    void showPlaceholder();

    void showParticipantPlaceholder(String streamId);

    void setActiveStream(String streamId);

    boolean isVideoActive();

    boolean isAudioActive();

    void release();

    Collection<GssStream> getStreams();

    void refreshView();

    void onResume();

    void onPause();

    String getCallId();

    View getLocalView();

    LiveData<Boolean> getCallConnectedState();

    void hideLocalView();

    LiveData<List<CallStatsSnapshot>> getCallStatsLiveData();

    void showCallStats();

    long getCallStartTime();

    void setCallStartTime(long callStartTime);

    /**
     * The layout is a bare int, so each implementation decides which values it accepts.
     */
    void setLayout(int layout);

    void endCall();

    void startCall();
}
