/*
 * Function object that matches reception users by userId, so removeAll can drop every entry with
 * that id.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.ReceptionUser

class ReceptionUserIdPredicate(private val userId: String) : (ReceptionUser) -> Boolean {
    fun matchesUserId(user: ReceptionUser): Boolean {
        return user.userId == userId
    }

    override fun invoke(user: ReceptionUser) = matchesUserId(user)
}
