package com.belnefen.lightcontrol.transmitter

import org.json.JSONObject

// "frame" requests go out over the local API as "control".
internal fun sendResult(api: TxLocalAPI, op: String, params: JSONObject): JSONObject =
    api.send(if (op == "frame") "control" else op, params)
