/*
 * Holds one access snapshot with the owner it was fetched for and an expiry, and answers feature
 * checks against it until it is cleared or expires.
 */
package com.belnefen.lightcontrol.access

class CreativeFeatureLease {
    private var owner = ""
    var snapshot: CreativeFeatureSnapshot? = null
        private set
    var deadlineMs = 0L
        private set

    fun accept(
        value: CreativeFeatureSnapshot,
        owner: String,
        requestStartedMs: Long
    ) {
        snapshot = value
        this.owner = owner
        // Counted from when the request started, so 10_000 plus 30 valid seconds gives 40_000.
        deadlineMs = requestStartedMs + value.validSeconds * 1000L
    }

    fun clear() {
        snapshot = null
        owner = ""
        deadlineMs = 0L
    }

    fun allows(
        feature: CreativeFeature,
        owner: String,
        nowMs: Long
    ): Boolean {
        // An empty owner never passes, so nothing is allowed after clear.
        return owner.isNotEmpty()
            && owner == this.owner
            && nowMs < deadlineMs
            && feature in snapshot?.allowed.orEmpty()
    }
}
