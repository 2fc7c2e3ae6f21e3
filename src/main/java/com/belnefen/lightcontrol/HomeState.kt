/*
 * Lists the three states the home screen can be in.
 */
package com.belnefen.lightcontrol

internal enum class HomeState { BeforeConnect, BoundDisconnected, LoggedReview }
