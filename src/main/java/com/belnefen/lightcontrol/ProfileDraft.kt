/*
 * Holds editable profile fields as plain strings; only the avatar URI may be null.
 */
package com.belnefen.lightcontrol

data class ProfileDraft(
    val nickname: String,
    val signature: String,
    val birthday: String,
    val nameplateColor: String,
    val customColorHex: String,
    val avatarUri: String?,
)
