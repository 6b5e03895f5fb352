/*
 * Maps device-related API failure codes to user-facing Chinese messages. message holds the only
 * list of known codes, and code and issue both filter against it.
 */
package com.evvolin.core

object DevicePolicy {
    /**
     * Returns null for errors that are not ApiFailure and for codes with no message, such as an
     * unlisted code.
     */
    fun code(error: Exception): String? = (error as? ApiFailure)?.code?.takeIf { message(it) != null }

    fun issue(error: Exception): DeviceIssue? = code(error)?.let { DeviceIssue(it, safeMessage(error)) }

    fun message(code: String): String? =
        when (code) {
            "invalid_device" -> "设备信息无效，请更新客户端后重试"
            "device_limit_exceeded" -> "设备数量已达到套餐上限，请到官网账号安全设置移除不用的设备后重试"
            "device_not_allowed" -> "当前设备暂不可用，请到官网账号安全设置检查设备，处理后重新登录"
            "employee_device_mismatch" -> "当前设备与子账号绑定不匹配，请在原设备登录，或联系主账号持有人检查设备绑定"
            "employee_credential_unavailable" -> "子账号设备密码已失效，请联系主账号持有人"
            "device_required" -> "请升级客户端，提交设备信息后登录"
            else -> null
        }
}
