package com.belnefen.lightcontrol.studio

import java.io.IOException

fun studioImportError(error: Exception): String {
    val message = error.message.orEmpty()
    // A message containing CJK ideographs is shown as it is; anything else gets a message by error
    // type.
    if (message.any { it in '\u4e00'..'\u9fff' }) return message
    return when (error) {
        is SecurityException -> "无法读取所选文件，请重新授权后选择。"
        is IOException -> "节目文件读取或保存失败，请检查可用空间后重新选择文件。"
        else -> "节目导入失败，请检查文件是否完整并重新选择。"
    }
}
