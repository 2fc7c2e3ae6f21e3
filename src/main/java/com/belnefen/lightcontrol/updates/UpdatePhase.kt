/*
 * Phases of the update workflow; AppUpdateState starts at Idle.
 */
package com.belnefen.lightcontrol.updates

enum class UpdatePhase { Idle, Checking, Latest, Available, Downloading, Ready, Verifying, Failed }
