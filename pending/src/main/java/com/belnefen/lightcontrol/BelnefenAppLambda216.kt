/*
 * Gathers a Context, an auth repository, a realtime session, a follow coordinator and 23 state
 * holders, so that one no-argument callback can later run lambda216 with all of them. The
 * constructor and the companion's create take the same 27 parameters in the same order, and invoke
 * passes the fields on in that order too. All three lists must therefore stay aligned.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

/**
 * Captures 27 values and passes them to lambda216 on every invoke. The MutableState fields are
 * shared references, so a write through any of them is seen by the creator and by every other
 * holder. Unlike BelnefenAppLambda208, accountRepository here is a nullable state, not a
 * repository. finishedBroadcast is a read-only State, so it cannot be assigned through this
 * object.
 */
class BelnefenAppLambda216(
    val `context`: Context,
    val `repository`: DefaultAuthRepository,
    val `accountRepository`: MutableState<AccountRepository?>,
    val `intState`: MutableIntState,
    val `finished`: MutableState<Boolean>,
    val `finishedBroadcast`: State<Boolean>,
    val `realtimeSession`: PartyRealtimeSession,
    val `coordinator`: PartyLightFollowCoordinator,
    val `partyState`: MutableState<PartyState>,
    val `now`: MutableState<Long>,
    val `membership`: MutableState<MembersResponse?>,
    val `width`: MutableState<Int>,
    val `danmakuInput`: MutableState<String>,
    val `queuedGift`: MutableState<LiveGiftItem?>,
    val `messageError`: MutableState<String?>,
    val `danmakuSending`: MutableState<Boolean>,
    val `fullscreenChatVisible`: MutableState<Boolean>,
    val `fullscreenZoomed`: MutableState<Boolean>,
    val `invitePreview`: MutableState<JoinPartyInviteDetectionResponse?>,
    val `vote`: MutableState<VoteState?>,
    val `showVote`: MutableState<Boolean>,
    val `loading`: MutableState<Boolean>,
    val `actionError`: MutableState<String?>,
    val `actionMessage`: MutableState<String?>,
    val `refreshToken`: MutableState<Int>,
    val `state21`: MutableState<Boolean>,
    val `state22`: MutableState<Boolean>,
) : Function0<Unit> {
  /**
   * Each field is handed over as a holder, and no .value is read here, so lambda216 sees the
   * values current when it runs, not the values from when create was called. For example, suppose
   * loading held false at creation and was later set to true. On the next invoke, lambda216 gets
   * the same loading object and reads true. Repeated invokes reuse the same holders, and nothing
   * is reset between them.
   */
  public override fun invoke(): Unit = lambda216(context, repository, accountRepository,
      intState, finished, finishedBroadcast, realtimeSession, coordinator, partyState, now,
      membership, width, danmakuInput, queuedGift, messageError, danmakuSending,
      fullscreenChatVisible, fullscreenZoomed, invitePreview, vote, showVote, loading, actionError,
      actionMessage, refreshToken, state21, state22)

  /**
   * Holding this object keeps every captured value reachable, including the Context and the
   * realtime session, for as long as the callback itself is kept.
   */
  public companion object {
    // A misplaced argument is caught at compile time only for types that occur once, such as
    // PartyState, Long or VoteState?. It is not caught among the eight MutableState<Boolean>, the
    // three MutableState<String?> or the two MutableState<Int> parameters, width and refreshToken.
    @JvmStatic
    public fun create(
      `context`: Context,
      `repository`: DefaultAuthRepository,
      `accountRepository`: MutableState<AccountRepository?>,
      `intState`: MutableIntState,
      `finished`: MutableState<Boolean>,
      `finishedBroadcast`: State<Boolean>,
      `realtimeSession`: PartyRealtimeSession,
      `coordinator`: PartyLightFollowCoordinator,
      `partyState`: MutableState<PartyState>,
      `now`: MutableState<Long>,
      `membership`: MutableState<MembersResponse?>,
      `width`: MutableState<Int>,
      `danmakuInput`: MutableState<String>,
      `queuedGift`: MutableState<LiveGiftItem?>,
      `messageError`: MutableState<String?>,
      `danmakuSending`: MutableState<Boolean>,
      `fullscreenChatVisible`: MutableState<Boolean>,
      `fullscreenZoomed`: MutableState<Boolean>,
      `invitePreview`: MutableState<JoinPartyInviteDetectionResponse?>,
      `vote`: MutableState<VoteState?>,
      `showVote`: MutableState<Boolean>,
      `loading`: MutableState<Boolean>,
      `actionError`: MutableState<String?>,
      `actionMessage`: MutableState<String?>,
      `refreshToken`: MutableState<Int>,
      `state21`: MutableState<Boolean>,
      `state22`: MutableState<Boolean>,
    ): BelnefenAppLambda216 = BelnefenAppLambda216(context, repository, accountRepository,
        intState, finished, finishedBroadcast, realtimeSession, coordinator, partyState,
        now, membership, width, danmakuInput, queuedGift, messageError, danmakuSending,
        fullscreenChatVisible, fullscreenZoomed, invitePreview, vote, showVote, loading, actionError,
        actionMessage, refreshToken, state21, state22)
  }
}
