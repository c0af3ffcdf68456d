/*
 * Panic lifecycle states: idle, counting down with seconds left, or triggered.
 */
package com.example

sealed class PanicState {
    object Idle : PanicState()
    data class CountingDown(val secondsLeft: Int) : PanicState()
    data class Triggered(val timestamp: Long, val details: String = "") : PanicState()
}
