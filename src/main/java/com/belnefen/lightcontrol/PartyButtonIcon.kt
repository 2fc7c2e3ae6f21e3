/*
 * Declares a file-private enum whose only constant is Wireless.
 */
package com.belnefen.lightcontrol

private enum class PartyButtonIcon { Wireless }
