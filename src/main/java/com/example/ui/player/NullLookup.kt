/*
 * Function that ignores its argument and always returns null.
 */
package com.example.ui.player

private object NullLookup : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
