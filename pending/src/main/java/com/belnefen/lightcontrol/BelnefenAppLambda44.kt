/*
 * Packs a Context, an auth repository, a realtime session, a follow coordinator and 23 state
 * holders into one Function0<Unit> whose invoke runs lambda44 with all 27 values. It may be
 * invoked any number of times, and every call passes the same holder objects. Each run therefore
 * sees the holders' current values, and any value written into a holder between runs is what the
 * next run reads. Nothing is copied or reset between calls.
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
 * All fields are vals, so the references never change after construction, while the values inside
 * the mutable holders can. finishedBroadcast is a read-only State. intState is a MutableIntState,
 * a different type from the MutableState<Int> fields width and refreshToken, so it cannot be
 * passed in their place.
 */
class BelnefenAppLambda44(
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
   * Takes exactly the same 27 values as BelnefenAppLambda216, but forwards them to lambda44
   * instead. Many share a type: eight MutableState<Boolean> and three MutableState<String?>.
   * Because of that, a wrong order still compiles. This list must follow lambda44's parameter
   * order.
   */
  public override fun invoke(): Unit = lambda44(context, repository, accountRepository,
      intState, finished, finishedBroadcast, realtimeSession, coordinator, partyState, now,
      membership, width, danmakuInput, queuedGift, messageError, danmakuSending,
      fullscreenChatVisible, fullscreenZoomed, invitePreview, vote, showVote, loading, actionError,
      actionMessage, refreshToken, state21, state22)

  /**
   * Adding or removing a captured value means editing four lists in step: the constructor, the
   * call in invoke, the parameters of create and create's call to the constructor.
   */
  public companion object {
    // create forwards its arguments to the constructor in the same order and does no checks. The
    // holders themselves must be non-null, and a null inner value is accepted only where the type
    // parameter is nullable, as for membership, vote or invitePreview.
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
    ): BelnefenAppLambda44 = BelnefenAppLambda44(context, repository, accountRepository,
        intState, finished, finishedBroadcast, realtimeSession, coordinator, partyState,
        now, membership, width, danmakuInput, queuedGift, messageError, danmakuSending,
        fullscreenChatVisible, fullscreenZoomed, invitePreview, vote, showVote, loading, actionError,
        actionMessage, refreshToken, state21, state22)
  }
}
