/*
 * Holds a light-program JSON document inside an immutable StudioProgram and turns it into timeline
 * values and light curves. The strict JSON accessors at the top throw IllegalArgumentException
 * through invalidProgram when a value is missing or malformed. Every construction path (create,
 * fromShare, changed) ends in read, which deep-copies the input and runs StudioValidation before
 * wrapping it. Edits never touch the held document: changed clones it, applies the caller's lambda
 * and re-reads the result. Light curves are either stored or baked from the analysis envelope
 * sampled every hopMs, and enhancedCurve can remap them through SongLightDynamics.
 */
package com.belnefen.lightcontrol.studio

import java.util.UUID
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Milliseconds in one hour (60 × 60 × 1000).
 */
internal const val HOUR_MS = 3600000

/**
 * The Nothing return type lets callers use this after ?: or in any expression; each parse failure
 * here shares one fixed message.
 */
internal fun invalidProgram(): Nothing =
    throw IllegalArgumentException("节目文件不完整、版本不支持，或包含无效片段。")

internal fun checkProgram(value: Boolean) {
    if (!value) invalidProgram()
}

/**
 * Accepts any JSON Number only if it is finite, inside Int range and integral, so 3.0 gives 3
 * while 3.5, 1e10 or the string "3" throw. An absent key makes opt return null, which fails the
 * cast and throws.
 */
internal fun JSONObject.integer(key: String): Int {
    val number = opt(key) as? Number ?: invalidProgram()
    val value = number.toDouble()
    checkProgram(value.isFinite() && value in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() &&
        value == Math.floor(value))
    return value.toInt()
}

/**
 * NaN, infinities and non-number values throw instead of being returned.
 */
internal fun JSONObject.decimal(key: String): Double =
    (opt(key) as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: invalidProgram()

internal fun JSONObject.string(key: String): String =
    opt(key) as? String ?: invalidProgram()

/**
 * isNull is true for both an absent key and JSON null, so either gives null; any other non-integer
 * value still throws.
 */
internal fun JSONObject.optionalInt(key: String): Int? = if (isNull(key)) null else integer(key)

internal fun JSONObject.optionalDouble(key: String): Double? =
    if (isNull(key)) null else decimal(key)

internal fun JSONObject.optionalString(key: String): String? =
    if (isNull(key)) null else string(key)

/**
 * Recurses into nested objects and arrays so the copy shares no mutable container with the source;
 * strings, numbers, booleans and JSONObject.NULL are reused as they are.
 */
private fun copyJsonValue(value: Any?): Any? = when (value) {
    is JSONObject -> value.cloneJson()
    is JSONArray -> JSONArray().also { copy ->
        repeat(value.length()) { copy.put(copyJsonValue(value.opt(it))) }
    }
    else -> value
}

internal fun JSONObject.cloneJson(): JSONObject =
    JSONObject().also { copy -> keys().forEach { key -> copy.put(key, copyJsonValue(opt(key))) } }

/**
 * getJSONObject throws if any element is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)

internal fun List<JSONObject>.jsonArray() = JSONArray().also { values -> forEach(values::put) }

/**
 * The round-trip comparison rejects loose forms that UUID.fromString still parses, such as
 * shortened groups; parse errors become false.
 */
internal fun validUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString().equals(value, ignoreCase = true) }.getOrDefault(false)

/**
 * The constructor is private, so every instance comes from read and wraps a validated private
 * copy.
 */
class StudioProgram private constructor(private val document: JSONObject) {
    val id: String = document.string("id")
    val durationMs = document.integer("durationMs")
    val sourceStartMs = document.integer("sourceStartMs")
    val lightAdvanceMs = document.integer("lightAdvanceMs")
    val clips = document.getJSONArray("clips").objects().map(StudioClip::read)
    val lightCurve = document.optJSONObject("lightCurve")?.let(StudioCurve::read)
    val dynamicLightCurve = document.optJSONObject("dynamicLightCurve")?.let(StudioCurve::read)
    val artist = document.optJSONObject("song")?.optString("artist") ?: ""
    val protectEditedClips = document.optBoolean("protectEditedClips", true)
    val hasAnalysis = !document.isNull("analysis")
    val bundledExampleID = document.optionalString("bundledExampleID")
    val hasMusicFeatures = document.optJSONObject("analysis")?.optJSONObject("musicFeatures") != null
    val hasLocalWaveform = !document.isNull("localWaveform")
    val hasColorPalette = !document.isNull("colorPalette")
    val hasRepetitionGroups = !document.isNull("repetitionGroups")
    // For shared timelines this is how far the window can slide inside the local audio: 200000
    // local minus 180000 duration gives 20000, and shorter audio clamps to 0. Otherwise it is the
    // last source millisecond of the window, for example 5000 + 10000 − 1 = 14999.
    internal val maximumOrigin = if (document.optBoolean("sharedTimeline", false)) {
        val localDuration = document.optionalInt("localAudioDurationMs")
            ?: document.optJSONObject("analysis")?.integer("durationMs")
            ?: (sourceStartMs + durationMs)
        (localDuration - durationMs).coerceAtLeast(0)
    } else sourceStartMs + durationMs - 1
    internal val timelineEnvelope = StudioWaveform(
        document.optJSONArray("localWaveform") ?: document.optJSONObject("analysis")?.optJSONArray("envelope")
    )
    // A local waveform is always sampled every 20 ms; otherwise the analysis hop is used, floored
    // at 1, and 1 is used when analysis is absent.
    internal val timelineHopMs = if (hasLocalWaveform) 20 else document.optJSONObject("analysis")?.optInt("hopMs", 1)?.coerceAtLeast(1) ?: 1
    internal val repeatGroups = StudioRepeatGroups.readGroups(document.optJSONArray("repetitionGroups"))

    // Read from the document on every call; if name is blank and song is missing, getJSONObject
    // throws.
    val title: String get() = document.optString("name").takeIf(String::isNotBlank)
        ?: document.getJSONObject("song").optString("title").takeIf(String::isNotBlank)
        ?: "未命名节目"
    val audioFilename: String? get() = document.optionalString("audioFilename")
    val formallySaved: Boolean get() = document.optBoolean("formallySaved", false)
    val modified: Double get() = document.optDouble("modified", 0.0)

    // Copies only the marker-relevant fields. org.json drops keys put with null, so absent fields
    // are omitted, and the final clone keeps callers away from the document's nested arrays.
    internal fun markerInputSnapshot(): JSONObject {
        val analysis = document.optJSONObject("analysis")
        return JSONObject()
            .put("analysis", analysis?.let {
                JSONObject()
                    .put("onsetsMs", it.opt("onsetsMs"))
                    .put("beatsMs", it.opt("beatsMs"))
                    .put("downbeats", it.optJSONObject("downbeats")?.let { value -> JSONObject().put("timesMs", value.opt("timesMs")) })
            })
            .put("markerEdits", document.opt("markerEdits"))
            .cloneJson()
    }

    // Returns a deep copy, so callers may mutate it freely.
    fun json(): JSONObject = document.cloneJson()

    // modified is stamped after edit runs, so the lambda cannot set it. If read rejects the edited
    // copy it throws, and this program is left unchanged.
    fun changed(edit: (JSONObject) -> Unit): StudioProgram {
        val next = json().also(edit).put("modified", now())
        return read(next)
    }

    fun withClips(newClips: List<StudioClip>): StudioProgram = changed { document ->
        document.put("clips", newClips.map(StudioClip::json).jsonArray())
    }

    // Interpolates linearly between envelope samples. With hop 10, sourceStartMs 0 and ms 25,
    // index is 2 and fraction 0.5, which averages samples 2 and 3; at the last index the neighbour
    // clamps to itself. The sum is done in Long so large offsets cannot overflow.
    fun audioLevel(ms: Int): Double {
        val analysis = document.optJSONObject("analysis") ?: return 0.0
        val levels = analysis.optJSONArray("lightEnvelope") ?: analysis.getJSONArray("envelope")
        val hop = analysis.integer("hopMs")
        val sourceTime = ms.toLong() + sourceStartMs
        if (sourceTime < 0 || sourceTime >= analysis.integer("durationMs")) return 0.0
        val index = (sourceTime / hop).toInt()
        if (index >= levels.length()) return 0.0
        val fraction = (sourceTime % hop).toDouble() / hop
        val value = levels.getDouble(index) * (1 - fraction) +
            levels.getDouble(minOf(index + 1, levels.length() - 1)) * fraction
        // Without a lightEnvelope, the raw envelope is silenced below 0.025 and otherwise
        // square-rooted.
        return if (!analysis.isNull("lightEnvelope")) value else if (value < 0.025) 0.0 else sqrt(value)
    }

    // When analysis exists, the function always returns from inside let, so the stored-lightCurve
    // path below runs only without analysis. The edited program, including its new modified stamp,
    // is used just to bake a curve and is then discarded.
    fun enhancedCurve(): StudioCurve? {
        dynamicLightCurve?.takeIf { it.algorithm == "song-light-dynamics-v2" }?.let { return it }
        document.optJSONObject("analysis")?.let { analysis ->
            return changed { edited ->
                edited.remove("lightCurve")
                val editedAnalysis = edited.getJSONObject("analysis")
                if (editedAnalysis.optString("lightEnvelopeAlgorithm") != "song-light-dynamics-v2") {
                    val envelope = editedAnalysis.getJSONArray("envelope")
                    // Envelope values are squared before SongLightDynamics.map, matching the
                    // stored-curve path below.
                    val source = List(envelope.length()) { envelope.getDouble(it) }.map { it * it }
                    editedAnalysis.put("lightEnvelope", JSONArray(SongLightDynamics.map(source, editedAnalysis.integer("hopMs"))))
                    editedAnalysis.put("lightEnvelopeAlgorithm", "song-light-dynamics-v2")
                }
            }.bakedCurve()
        }
        val curve = lightCurve ?: return null
        if (curve.algorithm == "song-light-dynamics-v2") return curve
        val source = curve.values.map { it * it }
        return curve.copy(
            values = SongLightDynamics.map(source, curve.hopMs),
            mapping = "linear",
            algorithm = "song-light-dynamics-v2"
        )
    }

    // A stored lightCurve always wins. Otherwise the envelope is sliced to the window plus two
    // trailing samples: with hop 20, sourceStartMs 1010 and durationMs 500, first is 50, last is
    // 75 + 2 = 77 and offsetMs is 10.
    fun bakedCurve(): StudioCurve? {
        lightCurve?.let { return it }
        val analysis = document.optJSONObject("analysis") ?: return null
        val levels = analysis.optJSONArray("lightEnvelope") ?: analysis.getJSONArray("envelope")
        if (levels.length() == 0) return null
        val hop = analysis.integer("hopMs")
        val first = minOf(levels.length(), sourceStartMs / hop)
        val last = minOf(levels.length(), (sourceStartMs + durationMs) / hop + 2)
        return StudioCurve(
            hopMs = hop,
            offsetMs = sourceStartMs % hop,
            validUntilMs = analysis.integer("durationMs") - sourceStartMs,
            values = (first until maxOf(first, last)).map(levels::getDouble),
            mapping = if (analysis.isNull("lightEnvelope")) "legacyRoot" else "linear",
            algorithm = analysis.optionalString("lightEnvelopeAlgorithm")
        )
    }

    companion object {
        /**
         * Fractional seconds shifted by a fixed constant, the form stored in modified.
         */
        fun now() = System.currentTimeMillis() / 1000.0 - 978_307_200
        /**
         * Even this minimal document passes through read, so durationMs is validated like any
         * other.
         */
        fun create(durationMs: Int): StudioProgram = read(
            JSONObject()
            .put("schemaVersion", 1)
            .put("id", UUID.randomUUID().toString())
            .put("song", JSONObject().put("title", "").put("artist", "").put("version", "").put("originNote", ""))
            .put("durationMs", durationMs)
            .put("sourceStartMs", 0)
            .put("lightAdvanceMs", 0)
            .put("clips", JSONArray())
            .put("mainColor", StudioColor.purple.json())
            .put("style", "balanced")
            .put("formallySaved", false)
            .put("modified", now())
        )

        fun read(json: JSONObject): StudioProgram {
            val document = json.cloneJson()
            StudioValidation.validate(document)
            return StudioProgram(document)
        }

        /**
         * Rejects shares with the wrong format tag, a schemaVersion outside 1..3, or a blank
         * title, artist or version. The accepted share is then localized: a fresh id, zeroed
         * offsets, marked as saved on a shared timeline, with markers moved to markerEdits and
         * templateStyle preferred over style.
         */
        fun fromShare(shared: JSONObject): StudioProgram {
            val versionMatches = shared.string("format") == "belnefen-light-program" && shared.integer("schemaVersion") in 1..3
            checkProgram(versionMatches)
            val song = shared.getJSONObject("song")
            checkProgram(listOf("title", "artist", "version").all { song.string(it).isNotBlank() })
            val local = shared.cloneJson().put("schemaVersion", 1).put("id", UUID.randomUUID().toString()).put("sourceStartMs", 0)
                .put("lightAdvanceMs", 0).put("formallySaved", true).put("sharedTimeline", true).put("modified", now())
                .put("markerEdits", shared.optJSONArray("markers"))
                .put("style", shared.optionalString("templateStyle") ?: shared.string("style"))
            // Share-only and local-audio fields, including analysis and audioFilename, are dropped
            // from the local copy.
            listOf("format", "markers", "templateStyle", "bundledAudio", "audioFilename", "analysis", "bundledExampleID").forEach(local::remove)
            // Clips are sorted by startMs; integer throws if any clip lacks it.
            local.put("clips", shared.getJSONArray("clips").objects().sortedBy { it.integer("startMs") }.jsonArray())
            return read(local)
        }
    }
}

/**
 * These wrappers compile to the same JVM signatures as the extensions above, so JvmName gives each
 * a distinct name to avoid a clash.
 */
@JvmName("validUuidCall") internal fun String.validUuid(): Boolean = validUuid(this)
@JvmName("integerCall") internal fun integer(json: JSONObject, key: String): Int = json.integer(key)
@JvmName("stringCall") internal fun string(json: JSONObject, key: String): String = json.string(key)
@JvmName("optionalStringCall") internal fun optionalString(json: JSONObject, key: String): String? = json.optionalString(key)
@JvmName("cloneJsonCall") internal fun cloneJson(json: JSONObject): JSONObject = json.cloneJson()
@JvmName("jsonArrayCall") internal fun jsonArray(values: List<JSONObject>): JSONArray = values.jsonArray()
@JvmName("checkProgramCall") internal fun Boolean.checkProgram() = checkProgram(this)
