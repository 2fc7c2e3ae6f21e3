package com.belnefen.lightcontrol.ydp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ink
import org.json.JSONObject

// First value among the keys that is neither blank nor the literal "null"; otherwise a placeholder.
private fun deviceText(device: JSONObject, vararg keys: String): String {
    // Keys are tried in the given order, and the return exits deviceText with the first match. A
    // missing key gives "" and a JSON null gives "null", so both fall through.
    keys.forEach { key ->
        device.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { return it }
    }
    // Also reached when no keys are passed.
    return "待设备回传"
}

// A label and its value side by side in one row.
@Composable
private fun DeviceInfoRow(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weights 1 and 1.25, the value gets 1.25/2.25, about 56%, of the width left after
        // the 12dp gap.
        Text(title, modifier = Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(
            value,
            modifier = Modifier.weight(1.25f),
            color = ink.copy(alpha = 0.6f),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}
