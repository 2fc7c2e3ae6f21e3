/*
 * Exercises the transmitter's version-2 framing and the channel that runs one command at a time
 * over it, using a channel that records every write and every fault. A request is cut into frames
 * of at most 185 bytes and written one at a time, each write waiting for the previous one's
 * completion. Every response fragment is answered with an acknowledgement frame, and a command
 * completes only once the write of its last acknowledgement is reported done. Also covered are the
 * response assembler on its own, unwrapping of the JSON envelope into data or a TxRemoteError, and
 * the command diff between two configurations.
 */
package com.belnefen.lightcontrol.transmitter

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The v2 frame rules, the one-command channel and the envelope the transmitter answers in. */
@RunWith(RobolectricTestRunner::class)
class TxProtocolTest {
    /**
     * Each write is logged with its token, so the test can report that write's completion back
     * through written.
     */
    private val writes = mutableListOf<Pair<Long, ByteArray>>()
    private val faults = mutableListOf<Exception>()
    /**
     * The write callback accepts every write by returning true; faults collects the errors that
     * close the channel.
     */
    private val channel = TxChannel(185, { token, bytes -> writes += token to bytes; true }, { faults += it })

    /**
     * Cuts the fragment of json that starts at offset, at most chunk bytes long and never past the
     * end of the text.
     */
    private fun response(id: Int, json: String, offset: Int, chunk: Int): ByteArray {
        val bytes = json.toByteArray()
        return TxFrame(id, bytes.size, offset, TxProtocol.RESPONSE, bytes.copyOfRange(offset, minOf(bytes.size, offset + chunk))).bytes()
    }

    @Test
    fun requestsAreSplitIntoLittleEndianFramesAndBadFramesAreRefused() {
        // Frames of 185 bytes with an 8-byte header carry 177 payload bytes each, so 500 bytes
        // split as 177 + 177 + 146.
        val frames = TxFrame.request(ByteArray(500) { 'a'.code.toByte() }, 0x1234, 185)
        assertEquals(listOf(0, 177, 354), frames.map { it.offset })
        assertEquals(listOf(177, 177, 146), frames.map { it.payload.size })
        val header = frames[1].bytes().copyOfRange(0, 8)
        // The middle frame's header, all little-endian: id 0x1234, total 500 (0x01F4), offset 177,
        // then flag byte 0 and version byte 2.
        assertArrayEquals(byteArrayOf(0x34, 0x12, 0xF4.toByte(), 0x01, 177.toByte(), 0, 0, 2), header)
        assertEquals(frames[2].offset, TxFrame.decode(frames[2].bytes()).offset)
        // A frame of another protocol version, an unknown flag, a payload past its total.
        assertThrows(IllegalArgumentException::class.java) { TxFrame.decode(byteArrayOf(1, 0, 1, 0, 0, 0, 0, 3, 9)) }
        // An unknown flag (7) raises IllegalStateException, unlike the other two refusals.
        assertThrows(IllegalStateException::class.java) { TxFrame.decode(byteArrayOf(1, 0, 1, 0, 0, 0, 7, 2)) }
        // This one is refused at construction: offset 1 plus 2 bytes ends at 3, past the total of
        // 2.
        assertThrows(IllegalArgumentException::class.java) { TxFrame(1, 2, 1, TxProtocol.RESPONSE, byteArrayOf(1, 2)) }
    }

    @Test
    fun aCommandCompletesOnlyAfterItsFinalAcknowledgementIsWritten() {
        var result: Result<ByteArray>? = null
        // 300 bytes make two request frames of 177 and 123 bytes.
        val id = channel.request(ByteArray(300) { 'x'.code.toByte() }) { result = it }
        // One write in flight: the second fragment waits for the first one's completion.
        assertEquals(1, writes.size)
        // Completing the first write releases the second fragment; completing that one leaves the
        // request fully sent.
        channel.written(writes[0].first, true)
        channel.written(writes[1].first, true)
        val json = """{"ok":true,"data":{"n":1}}"""
        channel.notified(response(id, json, 0, 10))
        // The acknowledgement carries the offset of the next byte expected, 10 after the first ten
        // bytes.
        assertEquals(10, TxFrame.decode(writes[2].second).offset)
        channel.written(writes[2].first, true)
        // This fragment holds the remaining 16 bytes of the 26-byte json, yet result stays null
        // until the write of the final acknowledgement completes.
        channel.notified(response(id, json, 10, 100))
        assertNull(result)
        channel.written(writes[3].first, true)
        assertEquals(json, result!!.getOrThrow().decodeToString())
        assertTrue(faults.isEmpty())
    }

    @Test
    fun badFramesConflictsAndTimeoutsEndTheCommand() {
        val failures = mutableListOf<Throwable>()
        // A response while request frames are still unsent closes the channel.
        val id = channel.request(ByteArray(300)) { it.onFailure(failures::add) }
        channel.notified(response(id, "{}", 0, 10))
        // The command fails, and the channel also reports one fault, so it is closed.
        assertEquals("发射器过早返回命令响应", failures.single().message)
        assertEquals(1, faults.size)

        // A new channel is needed because the first one is closed.
        val other = TxChannel(185, { _, _ -> true }, { faults += it })
        val first = other.request(ByteArray(5)) { it.onFailure(failures::add) }
        // A stop supersedes the running command with a remote error.
        other.stop { }
        // failures[1] belongs to the first command, superseded by the stop; failures[0] is the
        // premature response from the earlier case.
        assertEquals("superseded", (failures[1] as TxRemoteError).code)
        // With the stop outstanding, starting another command throws.
        assertThrows(IllegalStateException::class.java) { other.request(ByteArray(5)) { } }
        // Timing out the id one past the first request's faults the channel with the timeout
        // message.
        other.timedOut(first + 1)
        assertEquals("发射器响应超时，请重新连接", faults.last().message)

        val garbled = TxChannel(185, { _, _ -> true }, { faults += it })
        garbled.request(ByteArray(5)) { it.onFailure(failures::add) }
        // Three bytes cannot hold an 8-byte header, so the running command fails as an unsupported
        // protocol.
        garbled.notified(byteArrayOf(1, 2, 3))
        assertEquals("不支持的发射器协议", failures.last().message)
    }

    @Test
    fun aRetransmittedFragmentMustMatchWhatArrived() {
        val assembler = TxResponseAssembler(3)
        assembler.receive(TxFrame(3, 4, 0, TxProtocol.RESPONSE, byteArrayOf(1, 2)).bytes())
        val again = assembler.receive(TxFrame(3, 4, 0, TxProtocol.RESPONSE, byteArrayOf(1, 2)).bytes())
        // An identical repeat is acknowledged again at offset 2, the end of what has arrived.
        assertEquals(2, TxFrame.decode(again.acknowledgement).offset)
        assertThrows(IllegalArgumentException::class.java) {
            // The same offset with different bytes is refused.
            assembler.receive(TxFrame(3, 4, 0, TxProtocol.RESPONSE, byteArrayOf(1, 9)).bytes())
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Offset 3 would leave a gap after the two bytes held, so it is refused.
            assembler.receive(TxFrame(3, 4, 3, TxProtocol.RESPONSE, byteArrayOf(4)).bytes())
        }
    }

    @Test
    fun aRemoteErrorCarriesItsCode() {
        val busy = assertThrows(TxRemoteError::class.java) {
            txUnwrap(JSONObject("""{"ok":false,"error":{"code":"output_busy","message":"占用"}}"""))
        }
        assertEquals("output_busy" to "占用", busy.code to busy.message)
        // With ok true, the data object is returned; an ok that is not a boolean is refused.
        assertEquals(1, txUnwrap(JSONObject("""{"ok":true,"data":{"a":1}}""")).getInt("a"))
        assertThrows(IllegalArgumentException::class.java) { txUnwrap(JSONObject("""{"ok":"yes"}""")) }
    }

    @Test
    fun aConfigurationDiffNamesOnlyWhatChanged() {
        // Nine colours keyed "1" to "9"; the fixed actions get a colour and the others none.
        val colors = List(9) { TxConfigColor("色$it", "FF000$it", "${it + 1}") }
        val actions = TxConfiguration.ACTION_IDS.mapIndexed { index, id ->
            TxConfigAction(id, ('a' + index).toString(), if (id in TxConfiguration.FIXED_IDS) "8B5CF6" else null)
        }
        val baseline = TxConfiguration("XS", 4, colors, actions)
        // The draft renames and recolours colour 2, adds a tenth colour with an empty key, and
        // rebinds and recolours purplewave.
        val draft = baseline.copy(
            colors = colors.mapIndexed { i, c -> if (i == 2) c.copy(name = "Red", color = "abcdef") else c } +
                TxConfigColor("新", "00FF00", ""),
            actions = actions.map { if (it.id == "purplewave") it.copy(key = "Z", color = "112233") else it },
        )
        // Only changes appear, with the count first: colours are upper-cased hex, colour 2 carries
        // its key "3", an empty key is sent as -, and the action key is lower-cased.
        assertEquals(
            listOf("COUNT XS 10", "COLOR XS 2 3 ABCDEF 526564", "COLOR XS 9 - 00FF00 E696B0",
                "ACTION XS purplewave z", "EFFECTCOLOR XS purplewave 112233"),
            draft.commands(baseline),
        )
        // A key bound twice is refused.
        val clash = baseline.copy(actions = actions.map { if (it.id == "off") it.copy(key = "1") else it })
        // Key "1" already belongs to the first colour, so giving it to off as well is a clash.
        assertThrows(IllegalArgumentException::class.java) { clash.validate() }
    }
}
