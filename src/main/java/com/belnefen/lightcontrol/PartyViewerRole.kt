/*
 * Declares three file-private viewer roles: Host, Follower and Member.
 */
package com.belnefen.lightcontrol

private enum class PartyViewerRole { Host, Follower, Member }
