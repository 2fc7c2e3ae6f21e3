/*
 * Three file-private tab choices, each carrying its display title.
 */
package com.belnefen.lightcontrol

private enum class A3MultiTab(val title: String) { PATTERN("图案"), COLORS("多彩"), STEPS("步骤") }
