/*
 * Exposes StudioKeyService.ensure, bound to one service instance, as a function of a nullable
 * Long.
 */
package com.belnefen.lightcontrol.studio

import kotlin.jvm.internal.FunctionReferenceImpl

private /* synthetic */ class StudioKeyEnsureReference(receiver: Any) : FunctionReferenceImpl(
    1, receiver, StudioKeyService::class.java, "ensure", "ensure(Ljava/lang/Long;)V", 0
), Function1<Long?, Any?> {
    /**
     * A null argument is passed through to ensure.
     */
    override fun invoke(p1: Long?) {
        (this.receiver as StudioKeyService).ensure(p1)
    }
}
