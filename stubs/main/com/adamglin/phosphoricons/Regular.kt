/*
 * Stand-in for the Phosphor icon set for Compose (com.adamglin): the Regular group, reached as
 * PhosphorIcons.Regular.
 */
package com.adamglin.phosphoricons

import com.adamglin.PhosphorIcons

object RegularGroup

val PhosphorIcons.Regular: RegularGroup
    get() = RegularGroup
