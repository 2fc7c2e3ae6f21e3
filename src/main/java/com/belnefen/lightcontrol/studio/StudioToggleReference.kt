package com.belnefen.lightcontrol.studio

/** Binds the transport's toggle as a callback. */
internal fun studioToggleReference(transport: StudioTransport): () -> Unit = transport::toggle
