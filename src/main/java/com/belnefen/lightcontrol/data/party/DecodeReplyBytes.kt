/*
 * Turns a reply's Base64 "data" string into bytes; getString throws if the field is absent.
 */
package com.belnefen.lightcontrol.data.party

import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private suspend fun CoroutineScope.decodeReplyBytes(reply: JSONObject): ByteArray =
    Base64.decode(reply.getString("data"), Base64.DEFAULT)
