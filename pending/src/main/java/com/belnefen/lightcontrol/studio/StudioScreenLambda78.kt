/*
 * Defers a call to applyConfigurationChange as a no-argument action. Each invoke uses the Activity
 * and Configuration captured at creation, not values read at call time.
 */
package com.belnefen.lightcontrol.studio

import android.app.Activity
import android.content.res.Configuration

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda78(
    val activity: Activity,
    val configuration: Configuration,
) : Function0<Unit> {
    override fun invoke() = applyConfigurationChange(activity, configuration)

    companion object {
        fun create(activity: Activity, configuration: Configuration): StudioScreenLambda78 =
            StudioScreenLambda78(activity, configuration)
    }
}
