/*
 * A plain ledger record holding type, title, amount, growth, dates, balance and growth figures,
 * with no logic.
 */
package com.belnefen.lightcontrol.data.account

data class GrowthLedger(
    val id: String,
    val type: String,
    val title: String,
    val amount: Int,
    val growth: Int,
    val date: String,
    val createdAt: String,
    val balance: Int,
    val growthAfter: Int,
    val source: String
)
