/*
 * Lists three environment kinds: two test ones and release.
 */
package com.evmeria.sdk.bean

enum class EnvType {
    TEST1, TEST, RELEASE
}
