/*
 * Declares four internal enum constants usable anywhere in this module.
 */
package com.belnefen.lightcontrol

internal enum class PartyMiniIcon { People, Unlock, Lock, Spark }
