/*
 * Renders a text button whose click sets the shared disable-protection flag to false and leaves
 * the program unchanged.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun DisableProtectionButton(disableProtection: MutableState<Boolean>) {
    // The lambda is remembered without keys, so it is built only once.
    val action = remember { { disableProtection.value = false } }
    TextButton(onClick = action) { Text("继续修改并取消保护") }
}
