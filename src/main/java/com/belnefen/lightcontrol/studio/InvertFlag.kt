/*
 * Suspending helper that simply returns the negation of its flag.
 */
package com.belnefen.lightcontrol.studio

private suspend fun invertFlag(value: Boolean): Boolean = !value
