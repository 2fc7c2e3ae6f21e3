package com.belnefen.lightcontrol.updates

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.android.apksig.ApkVerifier
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.UpdateServer
import com.belnefen.lightcontrol.stubs.updates
import org.junit.rules.ExternalResource
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import java.io.File

/**
 * Robolectric can't read an archive's signers: with signing flags, getPackageArchiveInfo finds no
 * v1 signature (the native zip reader is missing) and v2/v3 verification maps the file with
 * Android's own DirectByteBuffer, which fails with IllegalAccessError on the JVM (an Error that
 * escapes the app's download callback and leaves the download hanging). Its SigningInfo shadow
 * also reports only signers a test sets. This shadow reads the package itself with the platform's
 * parser and has apksig, the signing library of the Android tools, verify the APK's signature and
 * report its signers, as the platform would.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveSigners : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = flags and PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags - signing) ?: return null
        if (signing != 0) {
            val result = ApkVerifier.Builder(File(archiveFilePath)).build().verify()
            if (!result.isVerified) return null
            info.signingInfo = signingInfo(result.signerCertificates.map { Signature(it.encoded) })
        }
        return info
    }
}

fun signingInfo(signers: List<Signature>): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
    Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.toTypedArray())
}

/** The installed version of the app on the device under test (default 1). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class InstalledVersion(val code: Long)

/**
 * The device before the app starts: the backend stand-in up with version 2 published, the app
 * installed at its version and signed with the update server's key, and no update workflow left
 * from another test (AppUpdates is process-wide).
 */
class UpdateDevice : ExternalResource() {
    val backend = Backend()
    private var installed = 1L

    override fun apply(base: Statement, description: Description): Statement {
        installed = description.getAnnotation(InstalledVersion::class.java)?.code ?: 1L
        return super.apply(base, description)
    }

    override fun before() {
        backend.start()
        backend.updates.versionCode = 2
        AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.longVersionCode = installed
        info.signingInfo = signingInfo(listOf(Signature(UpdateServer.signer.certificate.encoded)))
    }

    override fun after() {
        backend.stop()
    }
}
