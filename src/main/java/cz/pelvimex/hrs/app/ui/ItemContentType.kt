/*
 * Turns a per-item content-type function into a lookup by index over the given procedure list.
 */
package cz.pelvimex.hrs.app.ui

import cz.pelvimex.hrs.app.data.Procedure

internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Procedure>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
