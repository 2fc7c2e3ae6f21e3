package com.belnefen.lightcontrol

/**
 * File-private; the home screen has exactly these three states.
 */
private enum class HomeState { BeforeConnect, BoundDisconnected, LoggedReview }
