/*
 * Exception carrying an API error's HTTP status and code, with optional retry time, request id and
 * reason.
 */
package com.evvolin.core

class ApiFailure(
    val http: Int,
    val code: String,
    val retryAtMillis: Long? = null,
    val requestId: String? = null,
    val reason: String? = null,
) : Exception("请求失败：$code（HTTP $http）")
