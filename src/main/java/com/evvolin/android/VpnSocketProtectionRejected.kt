package com.evvolin.android

import java.net.SocketException

/** Thrown when the VPN rejects protecting a socket. */
internal class VpnSocketProtectionRejected : SocketException("VPN socket protection rejected")
