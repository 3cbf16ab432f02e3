package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Hands GSS state changes to the listener strictly in order: the next revision, or the next batch
 * index within the current revision. Anything else waits, and if the queue stays stuck for 10
 * seconds the listener's handleInvalidState is called.
 */
public class StateChangeQueue {
    private GssStateListener listener;
    private PriorityQueue<QueuedStateChange> pendingChanges;
    private int revision;
    private int lastAppliedIndex;
    private Timer timer; // Timer to handle stalled batched state application
    private int staleMessageCount; // Count of consecutive messages for stale revisions

    public StateChangeQueue(GssStateListener listener, int revision) {
        this.pendingChanges = new PriorityQueue<>();
        this.listener = listener;
        this.revision = revision;
        this.staleMessageCount = 0;
    }

    /**
     * At or below the current revision is stale. The count covers consecutive stale calls, logs
     * from the sixth on, and resets on any newer revision.
     */
    private boolean isStaleRevision(int revision) {
        if (revision <= this.revision) {
            this.staleMessageCount++;

            if (this.staleMessageCount > 5) {
                Timber.e("andr-1229 too many messages for old rev id!");
            }

            return true;
        }

        this.staleMessageCount = 0;
        return false;
    }

    /**
     * Only the head is examined, so a gap blocks everything behind it: at revision 5, a head at
     * revision 7 waits for revision 6 or the timeout.
     */
    private boolean canApplyNext() {
        QueuedStateChange nextChange = this.pendingChanges.peek();

        if (nextChange == null) return false;

        // If change is for next revision
        if (nextChange.revision == this.revision + 1) return true;

        // If change is for next batch in current revision
        boolean isNextBatch = (nextChange.revision == this.revision) && (nextChange.batchIndex == this.lastAppliedIndex + 1);
        return isNextBatch;
    }

    /**
     * A new revision records index 0 whatever its batchIndex. Example: at revision 4 index 2,
     * applying revision 5 index 0 makes revision 5 index 1 the next one.
     */
    private void applyCommit(QueuedStateChange stateChange) {
        // If we applied a change from a new revision, initialize batch index to zero
        int applied = stateChange.batchIndex;
        if (this.revision != stateChange.revision) {
            this.revision = stateChange.revision;
            applied = 0;
        } else if (this.lastAppliedIndex != stateChange.batchIndex - 1) {
            return; // Out of batch order, keep the applied index as is
        }

        this.lastAppliedIndex = applied;
    }

    /**
     * With no listener, or one that cannot process commands, it stops without a timeout; changes
     * wait for the next enqueue or resetToRevision.
     */
    private synchronized void drainQueue() {
        boolean continueDraining = true;
        while(continueDraining) {
            if (this.listener == null || !this.listener.canProcessCommands()) return;

            if (this.canApplyNext()) {
                QueuedStateChange stateChange = this.pendingChanges.poll();
                this.listener.handleStateChange(stateChange.sessionId, stateChange.streamId, stateChange.sourceId, stateChange.command, stateChange.revision);
                this.applyCommit(stateChange);
                this.cancelTimer();
            } else if (!pendingChanges.isEmpty()) {
                this.scheduleTimeout();
                return;
            } else  {
                continueDraining = false;
            }
        }
    }

    public boolean enqueueCommand(String sessionId, String streamId, String sourceId, GssStateCommand command, int revision) {
        if (this.isStaleRevision(revision)) return false;

        this.pendingChanges.add(new QueuedStateChange(sessionId, streamId, sourceId, command, revision));

        // Drain the queue now that we added a new state change
        this.drainQueue();

        return true;
    }

    /**
     * Failed commands are skipped and use no index, so kept ones are numbered without gaps: [ok,
     * failed, ok] queues indices 0 and 1 and returns false. An empty list queues nothing and
     * returns true.
     */
    public boolean enqueueBatch(String sessionId, String streamId, String sourceId, ArrayList<GssStateCommand> commandList, String batchId, int revision) {
        if (this.isStaleRevision(revision)) return false;

        int index = 0;
        boolean allSuccessful = true;
        for(GssStateCommand command : commandList) {
            if (!command.isSuccessful()) {
                allSuccessful = false;
                Timber.d("state change failed");
                continue;
            }

            this.pendingChanges.add(new QueuedStateChange(sessionId, streamId, sourceId, command, revision, index++));
        }

        // Drain the queue now that we added a new state batch
        this.drainQueue();

        return allSuccessful;
    }

    /**
     * At most one timer exists, so an ongoing stall keeps its first deadline. The task runs once
     * on the Timer's own thread.
     */
    private void scheduleTimeout() {
        if (this.timer != null) return;

        final Timer scheduled = new Timer();
        this.timer = scheduled;
        scheduled.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (StateChangeQueue.this) {
                    if (StateChangeQueue.this.timer != scheduled) return;

                    if (StateChangeQueue.this.listener != null) {
                        StateChangeQueue.this.listener.handleInvalidState();
                    }

                    // Clearing the field lets a later stall schedule a fresh timer.
                    scheduled.cancel();
                    if (StateChangeQueue.this.timer == scheduled) {
                        StateChangeQueue.this.timer = null;
                    }
                }
            }
        }, 10000);
    }

    private synchronized void cancelTimer() {
        if (this.timer == null) return;
        this.timer.cancel();
        this.timer = null;
    }

    /**
     * Drops every pending change and, unlike resetToRevision, does not drain.
     */
    public void reset(int revision) {
        this.pendingChanges.clear();
        this.revision = revision;
        this.lastAppliedIndex = 0;
        this.cancelTimer();
    }

    /**
     * The queue is ordered by revision, so popping from the head removes exactly the older
     * changes: target 8 with pending 7, 8, 9 keeps only 9.
     */
    public void resetToRevision(int revision) {
        this.revision = revision;

        // Cancel pending timer and remove all changes that have been already consumed
        this.lastAppliedIndex = 0;
        this.cancelTimer();
        while(true)
        {
            QueuedStateChange stateChange = this.pendingChanges.peek();
            if (stateChange == null || stateChange.revision > this.revision)
                break;

            this.pendingChanges.remove();
        }

        this.drainQueue();
    }

    public synchronized void setListener(GssStateListener listener) {
        this.listener = listener;
    }

    /**
     * A class to wrap queued state changes with the stream and source identifiers required to process them
     */
    public static class QueuedStateChange implements Comparable<QueuedStateChange> {
        public final String sessionId;
        public final String streamId;
        public final String sourceId;
        public final GssStateCommand command;
        public final int revision;
        public final int batchIndex;

        public QueuedStateChange(String sessionId, String streamId, String sourceId, GssStateCommand command, int revision) {
            this.sessionId = sessionId;
            this.streamId = streamId;
            this.sourceId = sourceId;
            this.command = command;
            this.revision = revision;
            this.batchIndex = 0;
        }

        public QueuedStateChange(String sessionId, String streamId, String sourceId, GssStateCommand command, int revision, int batchIndex) {
            this.sessionId = sessionId;
            this.streamId = streamId;
            this.sourceId = sourceId;
            this.command = command;
            this.revision = revision;
            this.batchIndex = batchIndex;
        }

        @Override
        public int compareTo(QueuedStateChange other) {
            // Priority queue is ordered by comparison. Smaller is at the start (top) of the queue.

            // If our Revision is smaller, we are at the top
            if (this.revision < other.revision) {
                return -1;
            } else if (this.revision > other.revision) {
                // otherwise we don't, even if other has a smaller
                // batchIndex
                return 1;
            }

            // for commands of the same revision, use the order of the batch as priority
            if (this.batchIndex < other.batchIndex) {
                return -1;
            }

            // if all else is equal, current is in lower priority (never 0)
            return 1;
        }
    }
}
