/*
 * Builds the title, detail text and action label for the party device card from four device name
 * lists and an account status string. The highest-priority non-empty list decides the result, and
 * most branches append a shared account summary.
 */
package com.belnefen.lightcontrol.devices

internal data class PartyDevicePresentation(
    val title: String,
    val detail: String,
    val action: String,
) {
    companion object {
        fun resolve(
            boundNames: List<String>,
            historyNames: List<String>,
            connectedNames: List<String>,
            selectedNames: List<String>,
            accountStatus: String,
        ): PartyDevicePresentation {
            // This is computed before the branch so several cases can reuse it. A bound count
            // takes precedence, and the account status string is only compared when no names are
            // bound.
            val accountDetail = when {
                boundNames.isNotEmpty() -> "账号已绑定 ${boundNames.size} 台"
                accountStatus == "已同步" -> "账号暂无绑定记录"
                else -> "账号绑定状态待同步"
            }
            return when {
                // 优先级：已选中 > 已连接 > 账号已绑定 > 本机历史 > 无设备
                selectedNames.isNotEmpty() -> PartyDevicePresentation(
                    selectedNames.joinToString("、"),
                    "房间控制目标 ${selectedNames.size} 台 · 已连接；$accountDetail",
                    "选择/更换",
                )
                connectedNames.isNotEmpty() -> PartyDevicePresentation(
                    connectedNames.joinToString("、"),
                    "已连接，尚未选为房间控制目标；$accountDetail",
                    "选择设备",
                )
                // Only the first bound name is shown, and the account summary is left out here.
                boundNames.isNotEmpty() -> PartyDevicePresentation(
                    boundNames.first(),
                    "已绑定，当前未连接 · 连接后选择房间控制目标",
                    "连接设备",
                )
                historyNames.isNotEmpty() -> PartyDevicePresentation(
                    historyNames.first(),
                    "本机已保存，当前未连接；$accountDetail",
                    "连接设备",
                )
                else -> PartyDevicePresentation(
                    "选择自己的应援棒",
                    "当前没有可用设备；房主仍可直接发起场控。",
                    "添加设备",
                )
            }
        }
    }
}
