/*
 * Shows the procedure at the given index as a card, and a click passes that procedure to onOpen.
 */
package cz.pelvimex.hrs.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cz.pelvimex.hrs.app.data.Procedure

@Composable
internal fun LazyItemScope.ProcedureItem(
    index: Int,
    items: List<Procedure>,
    onOpen: (Procedure) -> Unit,
) {
    val procedure = items[index]
    // Keyed on onOpen and procedure, so recompositions reuse the same click lambda until either
    // one changes.
    val onProcedureClick = remember(onOpen, procedure) { { onOpen(procedure) } }

    ProcedureCard(procedure = procedure, onClick = onProcedureClick)
}
