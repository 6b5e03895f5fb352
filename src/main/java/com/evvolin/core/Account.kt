/*
 * Serializable account record from a login reply; balance parses money into a BigDecimal on every
 * read, and type classifies the account by the token's shape alone.
 */
package com.evvolin.core

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val name: String,
    val level: Int,
    val money: String,
    val expire_in: String,
    val usedTraffic: String,
    val residue: String,
    val token: String,
    val token_type: String = "Bearer",
    val token_expires_at: Long,
    val ann: Announcement? = null,
) {
    /**
     * Built anew on each access, so a money string that is not a decimal number throws
     * NumberFormatException here rather than at deserialization.
     */
    val balance: BigDecimal get() = BigDecimal(money)

    // Sub-account tokens carry a prefix; owner tokens are 64 ASCII alphanumerics.
    val type: AccountType
        get() = when {
            token.startsWith("employee-v2:") -> AccountType.SUBACCOUNT
            token.length == 64 && token.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' } -> AccountType.OWNER
            else -> AccountType.UNKNOWN
        }
}
