/*
 * Stores an encrypted token alongside a legacy one and records whether migration has started.
 */
package com.belnefen.lightcontrol.auth

interface AuthTokenPersistence {
    fun encrypted(): String?
    fun legacy(): String?
    fun writeEncrypted(value: String): Boolean
    fun removeLegacy(): Boolean
    fun startMigration(): Boolean
    fun migrationStarted(): Boolean
}
