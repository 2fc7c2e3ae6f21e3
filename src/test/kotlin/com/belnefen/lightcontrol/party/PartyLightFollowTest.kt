/*
 * Checks, without launching MainActivity, that a member's light follows the owner's colour. It
 * drives PartyRoot directly, with a NativeLightBleController and a StandInLight. Setup signs the
 * member in with a login code read from the Backend, creates host3's room and connects a separate
 * owner PartyRealtimeSession. Each test then calls enter, which builds the PartyRoot with the
 * chosen light address, joins and starts following. The owner sends a colour, and the test checks
 * either the light's last writes or the follow status.
 */
package com.belnefen.lightcontrol.party

import android.Manifest
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableStateOf
import com.belnefen.lightcontrol.AppScreen
import com.belnefen.lightcontrol.PartyRoot
import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyUser
import com.belnefen.lightcontrol.data.party.awaitMain
import com.belnefen.lightcontrol.data.party.data
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.protocol.BuiltInLightCommandEncoder
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightCommandEncodeResult
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightProtocolProfile
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.StandInLight
import com.belnefen.lightcontrol.stubs.accounts
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A member's light follows the owner's room colour through the party root and the app's BLE controller. */
@RunWith(RobolectricTestRunner::class)
class PartyLightFollowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend()
    private val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val write = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
    /**
     * Built here so the expected bytes use the very profile the controller was given.
     */
    private val profile = LightProtocolProfile("lumaband", "lumaband", "LumaBand", LightMode.SWITCHABLE, service,
        writeCharacteristics = listOf(write), prefixes = listOf("Luma"))
    /**
     * Shared by the auth repository and the PartyRoot, so the root's API client sends the token
     * the login stored.
     */
    private val tokens = SharedPreferencesAuthTokenStore(app)
    private val auth = DefaultAuthRepository(BelnefenApiClient(tokens), tokens, SharedPreferencesAuthSessionStore(app))
    private lateinit var light: StandInLight
    private lateinit var controller: NativeLightBleController
    private val host = PartyUser("host3")
    private lateinit var owner: PartyRealtimeSession
    private lateinit var party: PartyRoot

    @Before fun up() {
        backend.start()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        light = StandInLight(app, "C0:FF:EE:00:00:01", "Luma-01", service, write)
        // The controller knows only this one profile.
        controller = NativeLightBleController(app, profiles = listOf(profile), listener = {})
        val phone = "13700137001"
        auth.sendCode(phone, "test-device")
        // The login code is read from the backend's accounts by phone; first holds the code.
        auth.loginWithCode(phone, backend.accounts.codes.getValue(phone).first, "test-device", auth.beginLoginAttempt())
        // This is the only room, which enter relies on when it takes the single listed one.
        val roomId = host.repository.createRoom("跟随派对", "", false, null, 10, "", false, true, "房主").data().getString("id")
        owner = PartyRealtimeSession(app, { true }, {}, { _, _ -> }, BelnefenApiClient(object : AuthTokenStore {
            override fun save(token: String) = true
            override fun currentToken() = host.token
            override fun clear() = Unit
        }))
        owner.connect(roomId, true, host.token, host.id) { true }
        awaitMain("owner connected") { owner.view.value.connected }
    }

    @After fun down() {
        // Ends both realtime sessions and stops following before the backend goes away; party is
        // set in enter, which both tests call.
        owner.end()
        party.realtime.end()
        party.follow.stop()
        backend.stop()
    }

    /** The member enters the room with the given light chosen (or none). */
    private fun enter(address: String?) {
        // The last lambda gives the root the chosen light's address, or null when none is chosen.
        party = PartyRoot(app, BelnefenApiClient(tokens), auth, Handler(Looper.getMainLooper()), controller, tokens) { address }
        party.refreshRooms()
        // The list is refreshed and awaited so single() below finds the room.
        awaitMain("room listed") { party.rooms.value.isNotEmpty() }
        val screen = mutableStateOf(AppScreen.PartyRoomList)
        // Joining moves the screen state, which must end on PartyRoomInfo.
        party.join(party.rooms.value.single(), null, mutableStateOf(SharedPreferencesAuthSessionStore(app).snapshot()), mutableStateOf(AppScreen.Main), screen)
        awaitMain("member connected") { party.realtime.view.value.connected }
        assertEquals(AppScreen.PartyRoomInfo, screen.value)
        // The member's "follow" in the room.
        party.startFollow()
    }

    private fun sendColour() = owner.perform("color", JSONObject().put("c", 0x32ADE6).put("e", 0).put("p", 1000))

    @Test
    fun theOwnersColourReachesTheMembersLight() {
        // The light is scanned and connected before entering, so the controller already holds it
        // when the colour arrives.
        assertTrue(controller.startScan())
        light.advertise()
        assertTrue(controller.connect(light.address))
        awaitMain("light ready") { true }
        enter(light.address)
        sendColour()
        // 0x32ADE6 splits into 0x32, 0xAD and 0xE6; a followed colour is expected at brightness
        // 80.
        val command = LightCommand.SetColor(LightRgbColor(0x32, 0xAD, 0xE6), brightness = 80)
        val expected = (BuiltInLightCommandEncoder().encode(profile, light.address, command) as LightCommandEncodeResult.Success)
            .command.payloads.map { it.toList() }
        // Writes become lists because ByteArray equality compares references; only the last
        // expected.size writes must match.
        awaitMain("the colour on the light") { light.written.map { it.toList() }.takeLast(expected.size) == expected }
    }

    @Test
    fun withoutAChosenLightNothingIsWrittenAndTheMemberIsTold() {
        enter(null)
        sendColour()
        // With no address from the lambda, following reports that a real light must be connected
        // first.
        awaitMain("told to connect") { party.followStatus.value == "请先连接真实灯棒" }
        // This test never scans or connects the StandInLight, so it holds no writes.
        assertEquals(0, light.written.size)
    }
}
