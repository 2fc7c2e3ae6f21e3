package com.belnefen.lightcontrol.data.party

import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.party
import android.content.Context
import java.io.File
import java.util.Collections
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartyRealtimeSessionTest {
    private lateinit var backend: Backend
    private val host = PartyUser("host1")
    private val guest = PartyUser("guest1")
    private val sessions = mutableListOf<PartyRealtimeSession>()
    private lateinit var roomId: String

    @Before fun up() {
        backend = Backend().start()
        roomId = host.repository.createRoom("派对", "", false, null, 10, "", false, true, "房主").data().getString("id")
        guest.repository.join(roomId, "来宾", null).data()
    }

    @After fun down() {
        sessions.forEach { it.end() }
        backend.stop()
    }

    /**
     * Each session appends the light colours it outputs to the given list and returns true for
     * them. Its client reads the user's token from a fixed store whose save and clear do nothing.
     * The helper connects as owner or member and waits until the view shows connected.
     */
    private fun session(user: PartyUser, owner: Boolean, lights: MutableList<Int> = mutableListOf()) =
        PartyRealtimeSession(
            ApplicationProvider.getApplicationContext(),
            output = { lights += it; true },
            stopOutput = {},
            detail = { _, _ -> },
            api = BelnefenApiClient(object : com.belnefen.lightcontrol.auth.AuthTokenStore {
                override fun save(token: String) = true
                override fun currentToken() = user.token
                override fun clear() = Unit
            }),
        ).also {
            sessions += it
            it.connect(roomId, owner, user.token, user.id) { true }
            awaitMain("${user.id} connected") { it.view.value.connected }
        }

    @Test
    fun ownerColourReachesTheMembersLights() {
        val owner = session(host, owner = true)
        val lights = Collections.synchronizedList(mutableListOf<Int>())
        val member = session(guest, owner = false, lights)
        var result: String? = "pending"
        // The owner sets the colour 0xFF2040; result keeps its "pending" value until the callback
        // answers.
        owner.perform("color", JSONObject().put("c", 0xFF2040).put("e", 0).put("p", 1000)) { result = it }
        awaitMain("member follows and owner is answered") {
            member.view.value.state?.color == 0xFF2040 && 0xFF2040 in lights && result != "pending"
        }
        // A null answer means the owner's command was accepted.
        assertEquals(null, result)
    }

    @Test
    fun memberFetchesTheOwnersProgramAndPlaysItsCues() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val folder = File(context.filesDir, "party/programs").apply { mkdirs() }
        val music = File(folder, "song.mp3").apply { writeBytes(ByteArray(16)) }
        // A 16-byte file is registered with the media player shadow as 600000 ms long, so playback
        // can start without real audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.path), ShadowMediaPlayer.MediaInfo(600_000, 0))
        // A single cue made of four numbers, the second being the colour 0x3366FF that the member
        // must play.
        val cues = JSONArray().put(JSONArray().put(0).put(0x3366FF).put(0).put(1000))
        File(folder, "song.json").writeText(
            JSONObject().put("name", "开场").put("durationMs", 600_000).put("audio", "song.mp3").put("cues", cues).toString(),
        )
        val owner = session(host, owner = true)
        // Once ready holds one entry, the owner has picked up the program from its folder.
        awaitMain("program handed to the room") { owner.view.value.ready.size == 1 }
        // The member has only what the room hands it.
        File(folder, "song.json").delete()
        val lights = Collections.synchronizedList(mutableListOf<Int>())
        val member = session(guest, owner = false, lights)
        // toggle is started in a coroutine on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch { owner.toggle(owner.view.value.programs.single()) }
        awaitMain("member plays the cue") { 0x3366FF in lights }
        assertEquals("program", member.view.value.state?.source)
        // The member stores the fetched program in its cache, named by the program id.
        assertTrue(File(context.cacheDir, "party/${owner.view.value.programs.single().id}.json").isFile)
    }

    @Test
    fun memberCannotDriveTheRoom() {
        session(host, owner = true)
        val member = session(guest, owner = false)
        var result: String? = null
        member.perform("color", JSONObject().put("c", 0x00FF00)) { result = it }
        awaitMain("refusal") { result != null }
        // A member asking to drive the room gets the no-owner-control message as its answer.
        assertEquals("当前设备没有房主控制权", result)
    }

    @Test
    fun droppedSocketReconnects() {
        val member = session(guest, owner = false)
        val room = backend.party.rooms.getValue(roomId)
        // The room's sockets are copied while holding the room lock, then each is closed with code
        // 1011.
        synchronized(room) { room.sockets.toList() }.forEach { it.first.close(1011, "server restart") }
        awaitMain("drop seen") { !member.view.value.connected }
        // While the link is down, the view shows the interrupted, recovering text, and the session
        // then reconnects by itself.
        assertEquals("连接中断，正在恢复", member.view.value.connection)
        awaitMain("reconnected") { member.view.value.connected }
    }

    @Test
    fun ownerTakenOverOnAnotherDeviceStaysClosed() {
        val first = session(host, owner = true)
        // A second owner session for the same host takes over owner control, and the first session
        // shows the taken-over-on-another-device message.
        session(host, owner = true)
        awaitMain("takeover seen") { !first.view.value.connected }
        assertEquals("房主控制已在另一台设备打开", first.view.value.connection)
        // Sixty more waits give any automatic reconnect time to happen, yet the first session
        // stays closed.
        repeat(60) { awaitMain("time") { true } }
        assertFalse(first.view.value.connected)
        // Entering the room again on this device opens a new channel.
        first.connect(roomId, true, host.token, host.id) { true }
        awaitMain("entered again") { first.view.value.connected }
    }

    @Test
    fun orderedInboxKeepsOrderAndRefusesPastItsBudget() {
        val seen = Collections.synchronizedList(mutableListOf<Int>())
        val inbox = PartyOrderedInbox<Int>(CoroutineScope(SupervisorJob() + Dispatchers.Main), maxEvents = 3) { seen += it }
        // With maxEvents set to 3, the fourth offer is refused while the first three are held.
        assertEquals(listOf(true, true, true, false), (1..4).map { inbox.offer(it) })
        awaitMain("consumed") { seen.size == 3 }
        // Events reach the consumer in the order they were offered.
        assertEquals(listOf(1, 2, 3), seen)
        // An offer estimated at 9 MiB is refused, and after cancel every offer is refused.
        assertFalse(inbox.offer(5, estimatedBytes = 9L * 1024 * 1024))
        inbox.cancel()
        assertFalse(inbox.offer(6))
    }
}
