/*
 * Hands waiting reception users out one at a time from the front of the list. The next request
 * goes out only after finishRequest or cancelRequest frees the single slot, which ready and
 * pendingUserId track. Requested and canceled events are posted only when the local participant is
 * the host. The cleared event is always posted.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.ReceptionUser
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent
import timber.log.Timber

class ReceptionQueue(var videoManager: HLGssVideoManager) {
    private val queue: MutableList<ReceptionUser> = arrayListOf()
    /**
     * True while no request is out, and dispatchNextRequest sends a request only then.
     */
    private var ready = true
    /** The user whose request is out; null while ready. */
    private var pendingUserId: String? = null

    // Events are only posted when the local participant is the host
    private fun dispatchIfHost(event: Any, sticky: Boolean = false) {
        if (videoManager.hostId == videoManager.localParticipant?.participantId) {
            videoManager.postEvent(event, sticky)
        }
    }

    private fun dispatchNextRequest() {
        if (queue.isNotEmpty() && ready) {
            // First in, first out: users are served in the order they were added.
            val user = queue.removeAt(0)
            pendingUserId = user.userId
            dispatchIfHost(ReceptionRequestedEvent(user))
            ready = false
        }
    }

    private fun removeUserById(userId: String) {
        // Removes every entry with that id, so a user enqueued twice leaves no copy behind.
        queue.removeAll(ReceptionUserIdPredicate(userId))
    }

    fun clearQueue() {
        queue.clear()
        ready = true
        pendingUserId = null

        videoManager.postEvent(ReceptionRoomClearedEvent(), false)
    }

    fun enqueue(user: ReceptionUser) {
        queue.add(user)
        dispatchNextRequest()
    }

    fun replaceQueue(list: Array<ReceptionUser>) {
        // Posts the cleared event before the new list is added, and then the first user of the
        // list is dispatched.
        clearQueue()
        queue.addAll(list)
        ready = true
        dispatchNextRequest()
    }

    fun finishRequest(userId: String) {
        removeUserById(userId)
        ready = true
        pendingUserId = null
        dispatchNextRequest()
    }

    fun cancelRequest(userId: String) {
        Timber.d("removeReceptionUser: %s", userId)
        dispatchIfHost(ReceptionRequestCanceledEvent(userId), true)
        // A user still waiting in the queue holds no slot, so the outstanding request stays pending.
        if (!ready && userId != pendingUserId) {
            removeUserById(userId)
            return
        }

        finishRequest(userId)
    }
}
