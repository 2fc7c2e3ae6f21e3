/*
 * Packs twenty-seven captured values into a no-argument function object whose invoke hands them
 * all to lambda146. The values are a Context, an auth repository, a party realtime session and
 * coordinator, and a set of Compose state holders. The constructor stores the values, and each
 * call to invoke passes them on in the same order and returns whatever lambda146 returns. The
 * companion create builds the same object from the same ordered argument list, so callers can use
 * either it or the constructor.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

/**
 * Most fields hold State or MutableState holders rather than snapshots of their values. When
 * invoke runs, lambda146 therefore sees whatever the states contain at that moment, and any value
 * it assigns lands in the holders the caller also reads. Only $context, $repository, $session and
 * $coordinator are plain references. Many parameters share a type: four are MutableState<String>,
 * five are MutableState<String?>, six are MutableState<*> and four are MutableState<Boolean>.
 * Passing two same-typed ones in each other's place still compiles.
 */
class BelnefenAppLambda146(
    val `$context`: Context,
    val `$repository`: DefaultAuthRepository,
    val `$loading`: MutableState<Boolean>,
    val `$selectedIndex`: MutableIntState,
    val `$errorMessage`: MutableState<String?>,
    val `$sessionState`: State<*>,
    val `$session`: PartyRealtimeSession,
    val `$coordinator`: PartyLightFollowCoordinator,
    val `$nameState`: MutableState<String>,
    val `$emailState`: MutableState<String>,
    val `$passwordState`: MutableState<String>,
    val `$codeState`: MutableState<String>,
    val `$busyState`: MutableState<Boolean>,
    val `$showDialogState`: MutableState<Boolean>,
    val `$deviceListState`: MutableState<*>,
    val `$groupState`: MutableState<*>,
    val `$sceneState`: MutableState<*>,
    val `$statusState`: MutableState<*>,
    val `$messageState`: MutableState<String?>,
    val `$infoState`: MutableState<String?>,
    val `$tabState`: MutableState<String?>,
    val `$addressState`: MutableState<List<AddressSummary>>,
    val `$draftState`: MutableState<AddressDraft?>,
    val `$listState`: MutableState<*>,
    val `$confirmState`: MutableState<*>,
    val `$resultState`: MutableState<String?>,
    val `$timerState`: MutableState<Boolean>
) : () -> Any? {
    /**
     * Every input comes from the constructor and is passed by position in the constructor's order.
     * Reordering the arguments here without matching lambda146's parameter list can shift values
     * between same-typed parameters with no compile error. The Any? result is returned unchanged.
     */
    override fun invoke(): Any? = lambda146(
        `$context`, `$repository`, `$loading`, `$selectedIndex`, `$errorMessage`, `$sessionState`, `$session`, `$coordinator`, `$nameState`, `$emailState`, `$passwordState`, `$codeState`, `$busyState`, `$showDialogState`, `$deviceListState`, `$groupState`, `$sceneState`, `$statusState`, `$messageState`, `$infoState`, `$tabState`, `$addressState`, `$draftState`, `$listState`, `$confirmState`, `$resultState`, `$timerState`
    )

    /**
     * create is a plain factory that returns a new instance on each call. It forwards its
     * arguments in exactly the order the constructor declares them.
     */
    companion object {
        // @JvmStatic lets Java code call BelnefenAppLambda146.create(...) directly instead of
        // going through Companion.
        @JvmStatic
        fun create(
            `$context`: Context,
            `$repository`: DefaultAuthRepository,
            `$loading`: MutableState<Boolean>,
            `$selectedIndex`: MutableIntState,
            `$errorMessage`: MutableState<String?>,
            `$sessionState`: State<*>,
            `$session`: PartyRealtimeSession,
            `$coordinator`: PartyLightFollowCoordinator,
            `$nameState`: MutableState<String>,
            `$emailState`: MutableState<String>,
            `$passwordState`: MutableState<String>,
            `$codeState`: MutableState<String>,
            `$busyState`: MutableState<Boolean>,
            `$showDialogState`: MutableState<Boolean>,
            `$deviceListState`: MutableState<*>,
            `$groupState`: MutableState<*>,
            `$sceneState`: MutableState<*>,
            `$statusState`: MutableState<*>,
            `$messageState`: MutableState<String?>,
            `$infoState`: MutableState<String?>,
            `$tabState`: MutableState<String?>,
            `$addressState`: MutableState<List<AddressSummary>>,
            `$draftState`: MutableState<AddressDraft?>,
            `$listState`: MutableState<*>,
            `$confirmState`: MutableState<*>,
            `$resultState`: MutableState<String?>,
            `$timerState`: MutableState<Boolean>
        ): BelnefenAppLambda146 = BelnefenAppLambda146(
            `$context`, `$repository`, `$loading`, `$selectedIndex`, `$errorMessage`, `$sessionState`, `$session`, `$coordinator`, `$nameState`, `$emailState`, `$passwordState`, `$codeState`, `$busyState`, `$showDialogState`, `$deviceListState`, `$groupState`, `$sceneState`, `$statusState`, `$messageState`, `$infoState`, `$tabState`, `$addressState`, `$draftState`, `$listState`, `$confirmState`, `$resultState`, `$timerState`
        )
    }
}
