/*
 * Review states a party cover can be in, as set by PartyCoverStatus.parse.
 */
package com.belnefen.lightcontrol.data.party

enum class PartyCoverReviewState { NONE, PENDING, APPROVED, REJECTED, UNKNOWN }
