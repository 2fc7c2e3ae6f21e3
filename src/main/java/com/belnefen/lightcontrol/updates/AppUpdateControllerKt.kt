/*
 * Turns update errors into messages: IOException gets one fixed text, others their own message or
 * fallback.
 */
@file:JvmName("AppUpdateControllerKt")

package com.belnefen.lightcontrol.updates

import java.io.IOException

fun appUpdateFailureMessage(error: Exception, fallback: String): String =
    if (error is IOException) {
        "读取更新内容失败，请检查网络和可用空间后重试。"
    } else {
        error.message ?: fallback
    }
