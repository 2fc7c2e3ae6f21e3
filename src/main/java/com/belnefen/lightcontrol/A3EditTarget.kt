/*
 * Pairs a string key with an integer brightness, visible only in this file.
 */
package com.belnefen.lightcontrol

private data class A3EditTarget(val key: String, val brightness: Int)
