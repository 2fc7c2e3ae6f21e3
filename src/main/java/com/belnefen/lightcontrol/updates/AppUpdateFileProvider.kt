/*
 * Declares a separate FileProvider subclass that adds no behavior of its own.
 */
package com.belnefen.lightcontrol.updates

import androidx.core.content.FileProvider

class AppUpdateFileProvider : FileProvider()
