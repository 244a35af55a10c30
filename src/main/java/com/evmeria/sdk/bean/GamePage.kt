/*
 * A paging holder with mutable, module-internal current and pages counts and a nullable list of
 * GameBean records.
 */
package com.evmeria.sdk.bean

import java.util.ArrayList

data class GamePage(

    internal var current: Int,
    internal var pages: Int,
    internal var records: ArrayList<GameBean>?
)
