/*
 * Keeps the set of share keys that programs need. A seed key with ID 1 comes from the bundled
 * assets, and keys fetched from the server are cached on disk, encrypted with an AES-GCM key held
 * in the Android Keystore. The lazy `keys` builds the set once, loading the seed and then the
 * cache. `ensure` fetches keys only when an ID is missing, installs them, rewrites the cache and
 * fails if the ID is still absent. `install` validates a whole JSON key list before adding any of
 * it.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.floor
import org.json.JSONObject

class StudioKeyService(
    context: Context,
    private val api: ApiTransport
) {
    private val appContext = context.applicationContext
    /**
     * AtomicFile means a reader sees either the previous complete cache or the new one, never a
     * half-written file.
     */
    private val file = AtomicFile(File(context.filesDir, "studio-share-keys.enc"))
    private val alias = "belnefen.studio.share-key-cache"

    val keys: StudioShareKeys by lazy {
        StudioShareKeys().also { keysStore ->
            appContext.assets.open("studio/ProgramShareSeedV1.bin").use { keysStore.install(1L, it.readBytes()) }
            if (!file.baseFile.exists()) return@also
            // A damaged or unreadable cache is ignored; the bundled seed key stays usable.
            runCatching {
                // Cache layout: 12-byte GCM IV followed by the ciphertext.
                val bytes = file.readFully()
                // The minimum of 29 is the 12-byte IV, plus the 16-byte GCM tag, plus at least one
                // byte of body.
                require(bytes.size in 29..65536)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, cacheKey(), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
                val body = String(cipher.doFinal(bytes, 12, bytes.size - 12))
                // The keys go into `keysStore` explicitly, because referring to `keys` here would
                // re-enter the lazy initializer before it has a value.
                install(JSONObject(body), keysStore)
            }
        }
    }

    /**
     * Synchronized so that concurrent calls cannot fetch at the same time or write the cache file
     * at the same time.
     */
    @Synchronized
    fun ensure(id: Long?) {
        if (id == null || keys.contains(id)) return
        // The request names no ID. The response's whole key list is installed, and any failure
        // surfaces as StudioShareException.
        val result: ApiResult<String> = api.get(ApiConfig.business("/light-studio/share-key"))
        val body = when (result) {
            is ApiResult.Success -> JSONObject(result.value).getJSONObject("data")
            is ApiResult.Failure -> throw StudioShareException(result.error.message)
        }
        // The keys are installed in memory before caching, so they remain usable in this process
        // even if the cache write throws.
        install(body)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates one, read back through `cipher.iv` and stored
        // ahead of the ciphertext in the layout that `keys` expects.
        cipher.init(Cipher.ENCRYPT_MODE, cacheKey())
        val encrypted = cipher.iv + cipher.doFinal(body.toString().toByteArray())
        val output = file.startWrite()
        try {
            output.write(encrypted)
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial write and leaves the previous cache in place.
            file.failWrite(output)
            throw error
        }
        // This check runs after caching, so a response that lacks the ID is still saved.
        if (!keys.contains(id)) throw StudioShareException("这个节目使用了更新的密钥，请联网后重新打开。")
    }

    /** The lookup that bundle imports and their recovery take: [ensure] for one key id. */
    fun bundleKeyLookup(id: Long) = ensure(id)

    private fun install(body: JSONObject, into: StudioShareKeys = keys) {
        val rows = body.getJSONArray("keys")
        require(rows.length() in 1..128)
        // Every row is validated and duplicate IDs are rejected before anything is installed, so
        // one bad row leaves the key set unchanged.
        rows.objects().map {
            val id = it.decimal("keyID")
            // keyID must be a whole number from 1 to 4294967295, the unsigned 32-bit range: for
            // example, 7.0 passes, while 7.5 or 0 fails.
            require(id >= 1 && id <= 4_294_967_295.0 && id == floor(id))
            val key = Base64.decode(it.string("key"), Base64.DEFAULT)
            require(key.size == 32)
            id.toLong() to key
        }
            .also { require(it.map(Pair<Long, ByteArray>::first).distinct().size == it.size) }
            .forEach { (id, key) -> into.install(id, key) }
    }

    private fun cacheKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding"
        // transformation used with it.
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }
}
