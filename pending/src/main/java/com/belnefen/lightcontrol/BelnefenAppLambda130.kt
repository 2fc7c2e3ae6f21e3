/*
 * Wraps 27 captured references as a no-argument callback whose every invoke makes one call to
 * BelnefenAppBodies.lambda130 and returns nothing. The references are fixed at construction
 * through create or the constructor, and only the values inside the Compose states can change
 * between calls. The wrapper adds no checks, branches or thread switching of its own, so lambda130
 * runs synchronously on whichever thread calls invoke. Its Function0<Unit> supertype lets it be
 * passed wherever a () -> Unit callback is accepted.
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
 * Takes the same 27 handles, in the same order, as BelnefenAppLambda116. It differs only in
 * forwarding to lambda130. The Context is held for as long as this object is referenced.
 */
class BelnefenAppLambda130(
    val context: Context,
    val repository: DefaultAuthRepository,
    val currentUserId: MutableState<String>,
    val key1Release: MutableIntState,
    val isSignedIn: MutableState<Boolean>,
    val relationshipX: State<GraphPositions>,
    val realtimeSession: PartyRealtimeSession,
    val followCoordinator: PartyLightFollowCoordinator,
    val key3FollowTarget: MutableState<String>,
    val key14FollowedUserId: MutableState<String>,
    val key4Intensity: MutableState<Int>,
    val key5LongPressTriggered: MutableState<Boolean>,
    val key6ShowSupport: MutableState<Boolean>,
    val key7SupportMessage: MutableState<String?>,
    val key8SupportUserId: MutableState<String>,
    val key9SupportReply: MutableState<String>,
    val key15SupportRequestId: MutableState<String>,
    val key16SupportTone: MutableState<String>,
    val key10SupportMessages: MutableState<List<DisplaySupportMessage>>,
    val key17SupportToken: MutableState<String>,
    val key11SupportBlocked: MutableState<Boolean>,
    val key12SupportPrivacy: MutableState<Boolean>,
    val key18SupportBalance: MutableState<Int>,
    val key19SupportTopup: MutableState<Boolean>,
    val key20SupportOrders: MutableState<List<SupportTopupOrder>>,
    val key21SupportCatalog: MutableState<List<SupportPackage>>,
    val key22SupportCatalogError: MutableState<String?>,
) : Function0<Unit> {

    /**
     * The positional list must stay aligned with the parameters of lambda130. There are eight
     * MutableState<String> and six MutableState<Boolean> entries, so a misordered pair such as
     * key11SupportBlocked and key12SupportPrivacy compiles silently and swaps the two flags inside
     * the body. Nothing is read from the states here; the body receives the holders themselves.
     */
    override fun invoke() {
        // Any exception from lambda130 propagates to the caller of invoke, because there is no
        // try/catch or fallback here. The callback itself always yields Unit.
        BelnefenAppBodies.lambda130(
            this.context,
            this.repository,
            this.currentUserId,
            this.key1Release,
            this.isSignedIn,
            this.relationshipX,
            this.realtimeSession,
            this.followCoordinator,
            this.key3FollowTarget,
            this.key14FollowedUserId,
            this.key4Intensity,
            this.key5LongPressTriggered,
            this.key6ShowSupport,
            this.key7SupportMessage,
            this.key8SupportUserId,
            this.key9SupportReply,
            this.key15SupportRequestId,
            this.key16SupportTone,
            this.key10SupportMessages,
            this.key17SupportToken,
            this.key11SupportBlocked,
            this.key12SupportPrivacy,
            this.key18SupportBalance,
            this.key19SupportTopup,
            this.key20SupportOrders,
            this.key21SupportCatalog,
            this.key22SupportCatalogError
        )
    }

    /**
     * create copies its 27 arguments into the constructor one for one. The parameter order, with
     * key15 and key16 after key9 and key17 after key10, is the contract for anyone building this
     * wrapper by position. Because the fields are public vals, any holder of the wrapper can also
     * read each captured reference directly.
     */
    companion object {
        @JvmStatic
        fun create(
            context: Context,
            repository: DefaultAuthRepository,
            currentUserId: MutableState<String>,
            key1Release: MutableIntState,
            isSignedIn: MutableState<Boolean>,
            relationshipX: State<GraphPositions>,
            realtimeSession: PartyRealtimeSession,
            followCoordinator: PartyLightFollowCoordinator,
            key3FollowTarget: MutableState<String>,
            key14FollowedUserId: MutableState<String>,
            key4Intensity: MutableState<Int>,
            key5LongPressTriggered: MutableState<Boolean>,
            key6ShowSupport: MutableState<Boolean>,
            key7SupportMessage: MutableState<String?>,
            key8SupportUserId: MutableState<String>,
            key9SupportReply: MutableState<String>,
            key15SupportRequestId: MutableState<String>,
            key16SupportTone: MutableState<String>,
            key10SupportMessages: MutableState<List<DisplaySupportMessage>>,
            key17SupportToken: MutableState<String>,
            key11SupportBlocked: MutableState<Boolean>,
            key12SupportPrivacy: MutableState<Boolean>,
            key18SupportBalance: MutableState<Int>,
            key19SupportTopup: MutableState<Boolean>,
            key20SupportOrders: MutableState<List<SupportTopupOrder>>,
            key21SupportCatalog: MutableState<List<SupportPackage>>,
            key22SupportCatalogError: MutableState<String?>
        ): BelnefenAppLambda130 =
            BelnefenAppLambda130(
                context,
                repository,
                currentUserId,
                key1Release,
                isSignedIn,
                relationshipX,
                realtimeSession,
                followCoordinator,
                key3FollowTarget,
                key14FollowedUserId,
                key4Intensity,
                key5LongPressTriggered,
                key6ShowSupport,
                key7SupportMessage,
                key8SupportUserId,
                key9SupportReply,
                key15SupportRequestId,
                key16SupportTone,
                key10SupportMessages,
                key17SupportToken,
                key11SupportBlocked,
                key12SupportPrivacy,
                key18SupportBalance,
                key19SupportTopup,
                key20SupportOrders,
                key21SupportCatalog,
                key22SupportCatalogError
            )
    }
}
