package com.evvolin.core

import java.io.IOException

fun safeMessage(e: Exception): String = when (e) {
    is ApiFailure -> e.reason?.takeIf { it.isNotBlank() } ?: DevicePolicy.message(e.code) ?: when {
        e.http == 401 || e.code == "invalid_credentials" -> "邮箱或密码错误"
        e.http == 403 || e.code == "account_unavailable" || e.code == "subscription_unavailable" -> "账户或套餐不可用，请检查套餐或联系客服"
        e.http == 429 || e.code == "rate_limited" -> "请求过于频繁，请在限流结束后重试"
        // The request id is capped at 128 characters.
        e.http == 503 || e.code == "service_unavailable" -> "服务暂时不可用，请稍后重试" + (e.requestId?.take(128)?.let { "（请求编号：$it）" } ?: "")
        e.http == 410 -> "订阅地址失效，重新获取仍失败，请稍后更新"
        e.http == 404 -> "暂时没有可用节点"
        else -> "服务返回异常（HTTP ${e.http}）"
    }
    is ClientFailure -> e.message ?: "操作失败"
    is IOException -> "网络中断，请稍后重试"
    is IllegalArgumentException -> "输入或服务配置格式不正确"
    else -> "操作未完成，请稍后重试"
}
