/*
 * Calls navigateBackInApp directly, passing real auth, party session, follow coordinator and BLE
 * controller objects built on the application context. Every value the back rule reads or clears
 * is handed over as a Compose state holder. back() sets the current screen and passes the same
 * holders on each call, so a test can read screen, tab and the cleared values afterwards. Several
 * calls in one test build on the state the earlier calls left behind. No Backend is started here,
 * so the assertions cover only the state held in these fields.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyLightSyncStreamClient
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.network.BelnefenApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the app's back (navigateBackInApp). */
@RunWith(RobolectricTestRunner::class)
class BackNavigationRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = SharedPreferencesAuthTokenStore(context)
    private val api = BelnefenApiClient(tokens)
    private val auth = DefaultAuthRepository(api, tokens, SharedPreferencesAuthSessionStore(context))
    /**
     * The realtime session gets inert callbacks and a lambda that answers false; only its presence
     * as an argument matters to these rules.
     */
    private val realtime = PartyRealtimeSession(context, { false }, {}, { _, _ -> }, api)
    /**
     * The BLE controller is given an empty list, and the coordinator's trailing lambda returns
     * null.
     */
    private val follow = PartyLightFollowCoordinator(PartyRepository(api), PartyLightSyncStreamClient(tokens), NativeLightBleController(context, emptyList())) { null }

    private val screen = mutableStateOf(AppScreen.Main)
    private val tab = mutableIntStateOf(0)
    private val view = mutableStateOf(PartyRealtimeView())
    private val room = mutableStateOf<PartyRoomSummary?>(null)
    /**
     * Both statuses start non-empty, so leaving an ended room can be seen to blank them.
     */
    private val followStatus = mutableStateOf("跟随中")
    private val controlStatus = mutableStateOf("控制中")
    /**
     * Starts false; aSuppressedMyDevicesBackIsTakenOnce turns it on to see a single back
     * swallowed.
     */
    private val suppressMyDevices = mutableStateOf(false)
    private val feedbackReturn = mutableStateOf(AppScreen.HelpCenter)
    private val feedbackCategory = mutableStateOf("灯光")
    private val tutorialReturn = mutableStateOf(AppScreen.Main)
    private val loginReturn = mutableStateOf(AppScreen.PartyRoomList)
    /**
     * pendingJoin starts with a room and loginStatus with an error text, so a back from Login can
     * be seen to clear both.
     */
    private val pendingJoin = mutableStateOf<PartyRoomSummary?>(PartyRoomSummary("r1", "房间", "", false, 1, 10))
    private val loginStatus = mutableStateOf("验证码错误")
    private val leaveChoices = mutableStateOf(false)

    /**
     * Sets the screen, then passes the class's holders to navigateBackInApp, with new holders
     * between them supplying return screens such as LightControl, Settings, Main and LightStudio.
     * Every argument is positional, so this order must track navigateBackInApp's parameter list.
     */
    private fun back(from: AppScreen) {
        screen.value = from
        navigateBackInApp(
            context, auth, screen, tab, tutorialReturn, view, realtime, follow, followStatus, controlStatus, room,
            mutableStateOf(AppScreen.LightControl), mutableStateOf(AppScreen.LightControl), suppressMyDevices, feedbackReturn,
            feedbackCategory, mutableStateOf("描述"), mutableStateOf(AppScreen.Settings), mutableStateOf("隐私政策"), mutableStateOf(AppScreen.Main),
            loginReturn, pendingJoin, loginStatus, mutableStateOf(AppScreen.Settings), leaveChoices,
            mutableStateOf(AppScreen.LightStudio), mutableStateOf(AppScreen.LightControl),
        )
    }

    @Test
    fun aScreenReturnsWhereItWasOpenedFromAndDropsWhatWaitedOnIt() {
        // Login returns to loginReturn, PartyRoomList, and drops both the pending join and the
        // login error.
        back(AppScreen.Login)
        assertEquals(AppScreen.PartyRoomList, screen.value)
        assertNull(pendingJoin.value)
        assertEquals("", loginStatus.value)
        // Feedback returns to feedbackReturn, HelpCenter, and blanks the chosen category.
        back(AppScreen.Feedback)
        assertEquals(AppScreen.HelpCenter, screen.value)
        assertEquals("", feedbackCategory.value)
        // DeviceLightSync goes to LightStudio, one of the return screens that back() passes as a
        // fresh holder.
        back(AppScreen.DeviceLightSync)
        assertEquals(AppScreen.LightStudio, screen.value)
        // A tab's screen returning to Main shows that tab; back on Main goes to the first tab.
        back(AppScreen.ToolboxDetail)
        assertEquals(AppScreen.Main to AppTab.Toolbox.ordinal, screen.value to tab.intValue)
        back(AppScreen.Main)
        assertEquals(AppScreen.Main to AppTab.Light.ordinal, screen.value to tab.intValue)
        // Transmitter goes to LightPlayer, a screen that none of the holders passed here contains.
        back(AppScreen.Transmitter)
        assertEquals(AppScreen.LightPlayer, screen.value)
    }

    @Test
    fun aSuppressedMyDevicesBackIsTakenOnce() {
        // With suppression on, the first back stays on MyDevices and only clears the flag; the
        // second back goes to the Profile tab on Main.
        suppressMyDevices.value = true
        back(AppScreen.MyDevices)
        assertEquals(AppScreen.MyDevices, screen.value)
        assertFalse(suppressMyDevices.value)
        back(AppScreen.MyDevices)
        assertEquals(AppScreen.Main to AppTab.Profile.ordinal, screen.value to tab.intValue)
    }

    @Test
    fun backFromAJoinedRoomAsksHowToLeaveAndFromAnEndedOneReturnsToTheList() {
        // A room whose id matches a connected realtime view counts as joined, so back stays on
        // PartyRoomInfo and opens the leave choices.
        room.value = PartyRoomSummary("r1", "房间", "", false, 1, 10)
        view.value = PartyRealtimeView(roomId = "r1", connected = true)
        back(AppScreen.PartyRoomInfo)
        assertEquals(AppScreen.PartyRoomInfo, screen.value)
        assertTrue(leaveChoices.value)
        // An empty view reads as an ended room: back returns to the room list and blanks both the
        // follow and control statuses.
        view.value = PartyRealtimeView()
        back(AppScreen.PartyRoomInfo)
        assertEquals(AppScreen.PartyRoomList, screen.value)
        assertEquals("" to "", followStatus.value to controlStatus.value)
    }
}
