package com.belnefen.lightcontrol.data.party

import org.json.JSONObject

/**
 * Keeps a parsed reply together with its arrivedAt value.
 */
private data class PartyReply(val json: JSONObject, val arrivedAt: Long)
