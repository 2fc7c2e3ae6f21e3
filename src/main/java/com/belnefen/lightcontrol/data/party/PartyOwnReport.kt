package com.belnefen.lightcontrol.data.party

data class PartyOwnReport(
    val id: String,
    val roomId: String,
    val title: String,
    val status: String,
    val date: String,
) {
    /**
     * Unknown status values fall back to a pending label instead of failing.
     */
    val statusTitle: String
        get() = when (status) {
            "received" -> "已收到"
            "reviewing" -> "处理中"
            "resolved" -> "处理完成"
            "dismissed" -> "未采纳"
            else -> "状态待确认"
        }
}
