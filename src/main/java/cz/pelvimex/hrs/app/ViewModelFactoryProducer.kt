/*
 * Supplies the view model factory by returning the activity's default factory each time it is
 * invoked.
 */
package cz.pelvimex.hrs.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ViewModelFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory

}
