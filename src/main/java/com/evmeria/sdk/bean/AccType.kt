/*
 * Two-value account tier enum, either FREE or VIP.
 */
package com.evmeria.sdk.bean

enum class AccType {
    FREE, VIP
}
