/*
 * Turns a per-item key function into a lookup by index, and throws if the index is out of range.
 */
package cz.pelvimex.hrs.app.ui

import cz.pelvimex.hrs.app.data.Procedure

internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Procedure>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
