/*
 * Supplies view model creation extras: the given producer's result when a producer exists,
 * otherwise the activity's default extras, so a null producer is allowed.
 */
package cz.pelvimex.hrs.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class ViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {

    override fun invoke(): CreationExtras =
        extrasProducer?.invoke()
            ?: activity.defaultViewModelCreationExtras

}
