/*
 * Three outcomes of the notification permission check, one per branch.
 */
package com.belnefen.lightcontrol.permissions

enum class NotificationPermissionStatus {
    GRANTED, NOT_REQUIRED, MISSING_POST_NOTIFICATIONS,
}
