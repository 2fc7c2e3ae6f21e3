/*
 * Holds a parsed JSON reply together with its Long arrivedAt value.
 */
package com.belnefen.lightcontrol.data.party

import org.json.JSONObject

internal data class PartyReply(val json: JSONObject, val arrivedAt: Long)
