package com.belnefen.lightcontrol.studio

/** Binds the transport's seek as a callback. */
internal fun studioSeekReference(transport: StudioTransport): (Int) -> Unit = transport::seek
