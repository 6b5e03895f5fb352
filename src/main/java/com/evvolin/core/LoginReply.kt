/*
 * Decodes a login response and converts it into an Account, first checking that name, token and
 * expiry are present and that the balance parses as a decimal.
 */
package com.evvolin.core

import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginReply(
    val status: Int,
    val code: String,
    val reason: String? = null,
    val name: String = "",
    val level: Int = 0,
    val money: String = "0",
    val expire_in: String = "",
    val usedTraffic: String = "",
    val residue: String = "",
    val token: String = "",
    val token_type: String = "Bearer",
    val token_expires_at: Long = 0,
    @SerialName("Enlink") val enlink: String? = "",
    val ann: Announcement? = null,
) {
    fun account(): Account {
        // Fails with IllegalArgumentException when one of these fields keeps its default, such as
        // token_expires_at left at 0.
        require(name.isNotBlank() && token.isNotBlank() && token_expires_at > 0) { "登录响应字段不完整" }
        // Throws NumberFormatException if the balance is not a valid decimal
        BigDecimal(money)
        // status, code, reason and enlink are not passed on to the Account.
        return Account(name, level, money, expire_in, usedTraffic, residue, token, token_type, token_expires_at, ann)
    }
}
