/*
 * Builds a JSON object that pairs a local program's id with its bytes as single-line Base64.
 */
package com.belnefen.lightcontrol.data.party

import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private suspend fun CoroutineScope.encodeLibraryField(item: PartyLocalProgram): JSONObject {
    return JSONObject().put("id", item.id).put("data", Base64.encodeToString(item.bytes, Base64.NO_WRAP))
}
