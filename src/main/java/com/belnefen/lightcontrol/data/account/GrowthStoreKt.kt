/*
 * Defines the check-in day as an instant's calendar date in UTC, whatever the device time zone.
 */
@file:JvmName("GrowthStoreKt")

package com.belnefen.lightcontrol.data.account

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

fun checkInBusinessDate(at: Instant = Instant.now()): LocalDate =
    at.atOffset(ZoneOffset.UTC).toLocalDate()
