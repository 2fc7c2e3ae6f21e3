/*
 * Stand-in for the Phosphor icon set for Compose (com.adamglin), which no registry here serves:
 * the object its icon groups hang on. See phosphoricons/ for the three icons the studio uses.
 */
package com.adamglin

object PhosphorIcons
