/*
 * Row content for a primary button: while loading it shows only a small spinner in place of the
 * label, otherwise an optional leading icon followed by the text in the button label style.
 */
package cz.pelvimex.hrs.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class PrimaryButtonContent(
    private val loading: Boolean,
    private val icon: ImageVector?,
    private val text: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The spinner replaces both icon and text, so nothing else is shown while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = LocalContentColorOr(),
                strokeWidth = 2.dp,
            )
        } else {
            // With no icon there is no 8 dp spacer either, so the text starts flush.
            if (icon != null) {
                // Decorative, with no content description, because the adjacent text already
                // carries the meaning.
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}
