/*
 * The three token shapes that Account.type tells apart: owner, sub-account or neither.
 */
package com.evvolin.core

enum class AccountType { OWNER, SUBACCOUNT, UNKNOWN }
