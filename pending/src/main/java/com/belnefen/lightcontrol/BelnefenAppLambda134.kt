/*
 * Turns a two-string callback into a call to BelnefenAppBodies.lambda134, placing six captured
 * states first and the received result and ack strings last.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * key1Release here is a MutableState<Int>, not the MutableIntState that the 27-handle wrappers
 * take, so the two holders cannot be passed in place of each other.
 */
class BelnefenAppLambda134(
    val key13NightModeEnabled: MutableState<Boolean>,
    val key1Release: MutableState<Int>,
    val key2EntranceTarget: MutableState<String>,
    val key3FollowTarget: MutableState<String>,
    val key4Intensity: MutableState<Int>,
    val repositoryRelationshipBound: MutableState<Boolean>
) : Function2<String, String, Unit> {

    /**
     * result and ack are non-null Strings and come after the states, so a Kotlin caller cannot
     * pass null for either.
     */
    override fun invoke(result: String, ack: String) {
        BelnefenAppBodies.lambda134(
            this.key13NightModeEnabled,
            this.key1Release,
            this.key2EntranceTarget,
            this.key3FollowTarget,
            this.key4Intensity,
            this.repositoryRelationshipBound,
            result,
            ack
        )
    }

    companion object {
        @JvmStatic
        fun create(
            key13NightModeEnabled: MutableState<Boolean>,
            key1Release: MutableState<Int>,
            key2EntranceTarget: MutableState<String>,
            key3FollowTarget: MutableState<String>,
            key4Intensity: MutableState<Int>,
            repositoryRelationshipBound: MutableState<Boolean>
        ): BelnefenAppLambda134 =
            BelnefenAppLambda134(
                key13NightModeEnabled,
                key1Release,
                key2EntranceTarget,
                key3FollowTarget,
                key4Intensity,
                repositoryRelationshipBound
            )
    }
}
