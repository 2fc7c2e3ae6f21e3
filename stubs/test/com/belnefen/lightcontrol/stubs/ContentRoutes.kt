/*
 * Stand-in for the backend's content service: the tutorials (served as the shop's products) that
 * tests publish, and the tutorial media, PNG images made here in memory, one solid colour each.
 */
package com.belnefen.lightcontrol.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.WeakHashMap
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ContentStore {
    val tutorials = mutableListOf<JSONObject>()
    /** Media path (under /media/) to the ARGB colour its image is filled with. */
    val media = mutableMapOf<String, Int>()

    /** Publishes a tutorial with a cover image of the given colour. */
    fun publish(id: String, title: String, tag: String, category: String, summary: String, coverArgb: Int): JSONObject {
        val cover = "cover-$id.png"
        media[cover] = coverArgb
        return JSONObject().put("id", id).put("title", title).put("tag", tag).put("category", category)
            .put("summary", summary).put("imageUrl", "/media/$cover").also { synchronized(this) { tutorials += it } }
    }
}

private val contentOf = WeakHashMap<Backend, ContentStore>()

val Backend.content: ContentStore get() = synchronized(contentOf) { contentOf.getOrPut(this) { ContentStore() } }

fun Backend.contentRoutes() {
    route("GET", "/2/api/v1/products") { _ ->
        Backend.ok(JSONObject().put("items", JSONArray(synchronized(content) { content.tutorials.toList() })))
    }
    route("GET", "/media/(.+)") { call ->
        val argb = content.media[call.groups[0]] ?: return@route Backend.error(404, "NOT_FOUND", "no media ${call.groups[0]}")
        val image = BufferedImage(64, 40, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, argb)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }
}
