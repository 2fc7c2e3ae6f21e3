/*
 * Drives MainActivity's party screens end to end under Robolectric, against an in-process Backend,
 * with a fresh phone user signed in before each test. A test launches the activity on a chosen
 * AppScreen and clicks Compose nodes found by their text. It then checks the result in
 * backend.party, reading each room only while holding that room's lock. Rooms of other hosts are
 * made through PartyUser repositories before launch. The light tests save a protocol catalog and
 * build a StandInLight before opening the room, then compare the light's written bytes with the
 * encoder's own output.
 */
package com.belnefen.lightcontrol.party

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.AppScreen
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.data.party.PartyUser
import com.belnefen.lightcontrol.data.party.awaitMain
import com.belnefen.lightcontrol.data.party.data
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.signIn
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.party
import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.onFirst
import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.protocol.BuiltInLightCommandEncoder
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightCommandEncodeResult
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogParser
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import com.belnefen.lightcontrol.protocol.LightProtocolProfile
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.stubs.StandInLight
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The party jobs as MainActivity joins them, for a user signed in through the app's own login. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class PartyJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Started in up and stopped in down, so each test begins with its own server state.
     */
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Runs before every test; signIn stores the session in the app's stores, where me and
     * MainActivity read it.
     */
    @Before fun up() {
        backend.start()
        backend.signIn(context, "13700137000", "test-device")
    }

    /**
     * Set only by open; tests that never launch the activity leave it null, and down then skips
     * closing it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun down() {
        scenario?.close()
        backend.stop()
    }

    private fun open(screen: AppScreen) {
        // Adds FLAG_DEBUGGABLE to the shared application info while keeping the flags already
        // there; the screen goes in the review_screen extra by its enum name.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("review_screen", screen.name))
    }

    /**
     * Polls the semantics tree until at least one node contains the text as a substring, however
     * many match, and fails after 10 seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun createsARoomWithinTheQuotaAndOpensIt() {
        open(AppScreen.PartyRoomList)
        rule.onNodeWithText("创建房间").performClick()
        // The quota line shows once the form is up, so typing starts only after that.
        waitForText("今日可创建 3/3")
        // The first editable field on the form takes the room title.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("周末派对")
        rule.onAllNodes(hasText("创建房间") and hasClickAction()).onFirst().performScrollTo().performClick()
        // The room opens with its channel; the screen's 50 ms light loop keeps Compose from idling, so
        // the room is checked on the server.
        awaitMain("the owner in the room's channel") {
            // The owner's connection is the socket whose second value is true; the private-room
            // test looks for a false one to find the member.
            backend.party.rooms.values.singleOrNull()?.let { room -> synchronized(room) { room.sockets.any { it.second } } } == true
        }
        // single() also fails unless exactly one room was created.
        assertEquals("周末派对", backend.party.rooms.values.single().json.getString("title"))
    }

    /**
     * Read fresh on each use from the session saved by sign-in; the !! fails the test if no user
     * id was stored.
     */
    private val me get() = SharedPreferencesAuthSessionStore(context).snapshot().userId!!

    /** A room of the given host, shown in the app's list and opened from it. */
    private fun openRoom(host: String, title: String, member: String? = null): String {
        // Made through the host's repository, not the UI: public, no password, capacity 10; the id
        // comes from the unwrapped response.
        val id = PartyUser(host).repository.createRoom(title, "", false, null, 10, "", false, true, "房主").data().getString("id")
        // When a member is given, that user also joins, under a display name built from its id.
        member?.let { PartyUser(it).repository.join(id, "成员$it", null).data() }
        open(AppScreen.PartyRoomList)
        waitForText(title)
        rule.onNodeWithText(title).performClick()
        val room = backend.party.rooms.getValue(id)
        // Any socket counts here, since the signed-in user may be the owner or a member.
        awaitMain("in the room's channel") { synchronized(room) { room.sockets.isNotEmpty() } }
        return id
    }

    @Test
    fun ownerSendsAColourFromTheConsoleAndTheRoomHasIt() {
        // The signed-in user hosts this room, so the console entry is theirs to open.
        val room = backend.party.rooms.getValue(openRoom(me, "控台派对"))
        rule.onNodeWithText("灯光控台").performScrollTo().performClick()
        waitForText("你已进入控台")
        rule.onNodeWithText("冰蓝").performClick()
        // optInt gives 0 while no colour is set, so the wait runs until the server holds 0x32ADE6.
        awaitMain("the colour in the room") { synchronized(room) { room.state.optInt("c") } == 0x32ADE6 }
        waitForText("灯光已下发到房间")
        assertEquals("manual", synchronized(room) { room.state.getString("source") })
    }

    @Test
    fun memberReportsTheRoomAndBlocksItsHostThenLeavesIt() {
        // Hosted by host7, so the signed-in user enters as a member.
        val id = openRoom("host7", "安全派对")
        rule.onNodeWithText("屏蔽与举报").performScrollTo().performClick()
        waitForText("安全中心")
        rule.onNodeWithText("举报").performClick()
        rule.onNodeWithText("举报当前派对").performScrollTo().performClick()
        rule.onNodeWithText("提交").performClick()
        waitForText("举报已提交。")
        // Exactly one report reached the server, and it names this room.
        assertEquals(id, backend.party.reports.single().getString("roomId"))
        // The list is read again and shows the new report.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("暂时还没有提交过举报。")).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasText("举报当前派对")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("屏蔽").performClick()
        waitForText("最近成员")
        // The tab and each row's button share this text, so the last clickable match is scrolled
        // to and pressed.
        rule.onAllNodes(hasText("屏蔽") and hasClickAction()).onLast().performScrollTo().performClick()
        rule.onNodeWithText("确认").performClick()
        // Blocking the host takes the member out of the host's room and back to the list.
        waitForText("派对房间")
        assertEquals("host7", backend.party.blocks.single().getString("targetUserId"))
        // Only the host is left among the room's members.
        assertEquals(listOf("host7"), backend.party.rooms.getValue(id).members.keys.toList())
    }

    @Test
    fun joinsAPrivateRoomOnlyWithItsPassword() {
        // The third and fourth arguments make the room private with the four-digit password 2468.
        val id = PartyUser("host9").repository.createRoom("私密派对", "", true, "2468", 10, "", false, true, "房主九").data().getString("id")
        open(AppScreen.PartyRoomList)
        waitForText("私密派对")
        rule.onNodeWithText("私密派对").performClick()
        waitForText("输入房间密码")
        // A wrong code goes in first and must be refused with an error.
        rule.onNode(hasSetTextAction()).performTextInput("0000")
        rule.onNodeWithText("进入房间").performClick()
        waitForText("房间密码不正确")
        // Clearing first keeps the right digits from being appended to the wrong ones.
        rule.onNodeWithText("清空").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("2468")
        rule.onNodeWithText("进入房间").performClick()
        val room = backend.party.rooms.getValue(id)
        // The member shows up as a socket whose second value is false.
        awaitMain("the member in the room's channel") { synchronized(room) { room.sockets.any { !it.second } } }
        // Two members: host9 and the signed-in user.
        assertEquals(2, room.members.size)
    }

    /** A stand-in light of a protocol the app knows from its cached catalog (before the app starts). */
    private fun standInLight(): Pair<StandInLight, LightProtocolProfile> {
        val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val write = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
        // The app's scan and connect need these runtime permissions granted on the Application.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // One active protocol whose service and write characteristic match the StandInLight below,
        // and whose only prefix begins that light's name.
        val protocol = JSONObject().put("key", "lumaband").put("status", "active").put("label", "LumaBand")
            .put("serviceUuid", service.toString()).put("writeCharacteristic", write.toString()).put("prefixes", JSONArray().put("Luma"))
        val catalog = LightProtocolCatalogParser.catalog(JSONObject().put("protocols", JSONArray().put(protocol)).toString(), "test", false)!!
        // Saved before open launches the activity, so the app finds the protocol when it starts.
        LightProtocolCatalogStore(context).save(catalog)
        // The profile comes from the parsed catalog, so the expected bytes use the same profile
        // the app sees.
        return StandInLight(context, "C0:FF:EE:00:00:01", "Luma-01", service, write) to catalog.protocols.single().profile!!
    }

    /** Lets the light be found and connects it from the room's device switch, back in the room after. */
    private fun connectFromTheRoom(light: StandInLight) {
        rule.onNodeWithText("切换设备").performScrollTo().performClick()
        waitForText("设备管理")
        // The light advertises only after the device screen is shown, and the test then waits for
        // its name in the list.
        light.advertise()
        waitForText("Luma-01")
        // Only one light advertises, so the first clickable connect button is its own.
        rule.onAllNodes(hasText("连接") and hasClickAction()).onFirst().performScrollTo().performClick()
        waitForText("应援设备 · 已连接")
        // Back is sent through the activity's dispatcher, which returns to the room.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** Waits until the light's last writes are the command's; the controller paces them on the main looper's clock. */
    private fun lightShows(light: StandInLight, profile: LightProtocolProfile, command: LightCommand) {
        // The expected writes come from the same encoder and profile; a failed encode ends the
        // test with a cast error.
        val expected = (BuiltInLightCommandEncoder().encode(profile, light.address, command) as LightCommandEncodeResult.Success)
            .command.payloads.map { it.toList() }
        rule.waitUntil(30_000) {
            // Each poll moves the main looper's clock on by 100 ms, so the paced writes queued
            // there get to run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            // ByteArray equality compares references, so each write becomes a list; only the last
            // expected.size writes are compared.
            light.written.map { it.toList() }.takeLast(expected.size) == expected
        }
    }

    @Test
    fun theOwnersLightShowsTheRoomsColour() {
        val (light, profile) = standInLight()
        openRoom(me, "本机灯光派对")
        connectFromTheRoom(light)
        rule.onNodeWithText("灯光控台").performScrollTo().performClick()
        waitForText("你已进入控台")
        rule.onNodeWithText("冰蓝").performClick()
        // 0x32ADE6 splits into the bytes 0x32, 0xAD and 0xE6, with no brightness given.
        lightShows(light, profile, LightCommand.SetColor(LightRgbColor(0x32, 0xAD, 0xE6)))
    }

    @Test
    fun aMembersLightChosenInTheDeviceSwitchFollowsTheOwnersColour() {
        val (light, profile) = standInLight()
        val host = PartyUser("host5")
        val id = openRoom(host.id, "跟随派对")
        // A second realtime session outside the app acts as owner; its token store always hands
        // back host5's token.
        val owner = PartyRealtimeSession(context, { true }, {}, { _, _ -> }, BelnefenApiClient(object : AuthTokenStore {
            override fun save(token: String) = true
            override fun currentToken() = host.token
            override fun clear() = Unit
        }))
        owner.connect(id, true, host.token, host.id) { true }
        // The colour is sent only after the owner's channel is connected.
        awaitMain("owner connected") { owner.view.value.connected }
        // The member picks the light in the device switch and comes back to the room to follow.
        connectFromTheRoom(light)
        // The member turns following on before the owner sends a colour.
        rule.onNodeWithText("跟随灯光").performScrollTo().performClick()
        owner.perform("color", JSONObject().put("c", 0x32ADE6).put("e", 0).put("p", 1000))
        // The owner session is ended even when the wait fails.
        try {
            // A followed colour is expected at brightness 80.
            lightShows(light, profile, LightCommand.SetColor(LightRgbColor(0x32, 0xAD, 0xE6), 80))
        } finally { owner.end() }
    }
}
