/*
 * A content-type function that returns null for every item.
 */
package cz.pelvimex.hrs.app.ui

internal object ItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
