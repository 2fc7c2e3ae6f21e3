/*
 * Turns token strings into stored values and back, with nullable results, and can delete its key.
 */
package com.belnefen.lightcontrol.auth

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

interface AuthTokenCipher {
    /**
     * Only destroyKey declares keystore and I/O exceptions, which Java callers must handle.
     */
    fun seal(token: String): String?
    fun open(value: String): String?
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun destroyKey()
}
