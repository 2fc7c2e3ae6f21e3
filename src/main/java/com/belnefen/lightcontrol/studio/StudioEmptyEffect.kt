package com.belnefen.lightcontrol.studio

/** A suspend action that does no work. */
internal suspend fun studioEmptyEffect() = Unit
