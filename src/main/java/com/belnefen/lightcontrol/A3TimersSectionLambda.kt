/*
 * Shows the header of the timer section. It offers a read action for timers and the clock, shows
 * the device clock as last read, and adds a note that the device keeps its own time.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3Query
import java.time.format.DateTimeFormatter

internal class A3TimersSectionLambda(private val control: A3UiControl, private val details: A3DeviceDetails) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        @Composable fun ColumnScope.anonymous() {
            A3ReadStatus(control, listOf(A3Query.TIMERS, A3Query.CLOCK))
            // A null clock shows the not-read text. HH is 24-hour, so 3 pm shows as 15.
            Text(details.clock?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) ?: "时钟未读取")
            A3Help("设备自行计时。保存时按手机时间校准，设备重新上电后请重新连接校时。")
        }

        scope.anonymous()
    }
}
