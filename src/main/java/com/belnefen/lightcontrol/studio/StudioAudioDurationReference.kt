/*
 * Wraps StudioAudio.duration, bound to one receiver, as a one-argument function of a File.
 */
package com.belnefen.lightcontrol.studio

import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

private /* synthetic */ class StudioAudioDurationReference(receiver: Any) : FunctionReferenceImpl(1, receiver, StudioAudio::class.java, "duration", "duration(Ljava/io/File;)I", 0), Function1<File, Any?> {
    override fun invoke(p1: File): Int {
        // The receiver must be a StudioAudio; any other type makes this cast throw.
        return (receiver as StudioAudio).duration(p1)
    }
}
