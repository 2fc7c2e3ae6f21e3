package com.belnefen.lightcontrol.data.party

data class PartyOwnReport(
    val id: String,
    val roomId: String,
    val title: String,
    val status: String,
    val date: String,
    val duplicate: Boolean = false,
) {
    /** A report with its reason, which this record doesn't keep. */
    constructor(id: String, roomId: String, title: String, reason: String, status: String, date: String) :
        this(id, roomId, title, status, date)

    /** The safety centre's names for the same report: the reported room, its date and its status. */
    val targetName: String get() = title
    val targetType: String get() = "房间"
    val createdAt: String get() = date
    val details: String get() = statusTitle
    /** Still being handled by the administrators. */
    val open: Boolean get() = status == "received" || status == "reviewing"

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
