/*
 * Compares dotted numeric version strings part by part as arbitrary-size integers, treating
 * missing trailing parts as zero.
 */
package com.evvolin.core

import java.math.BigInteger

object NumericVersion {
    private fun parts(value: String): List<BigInteger> {
        // Throws IllegalArgumentException for strings over 100 characters or that are not digits
        // joined by single dots, such as "1..2" or "".
        require(value.length <= 100 && value.matches(Regex("[0-9]+(\\.[0-9]+)*")))
        return value.split('.').map(::BigInteger)
    }

    fun compare(left: String, right: String): Int {
        val leftParts = parts(left)
        val rightParts = parts(right)
        val length = maxOf(leftParts.size, rightParts.size)
        for (index in 0 until length) {
            // Padding with zero makes "1.2" equal "1.2.0", and numeric comparison puts "1.10"
            // above "1.9".
            val result = (leftParts.getOrElse(index) { BigInteger.ZERO })
                .compareTo(rightParts.getOrElse(index) { BigInteger.ZERO })
            if (result != 0) return result
        }
        return 0
    }
}
