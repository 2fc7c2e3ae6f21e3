/*
 * A shared function object that returns null for any input value.
 */
package com.belnefen.lightcontrol.studio

object StudioLibraryNoContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(value: Any?): Nothing? {
        return null
    }
}
