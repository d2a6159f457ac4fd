/*
 * Supplies the view model store by returning the activity's own store on each call.
 */
package cz.pelvimex.hrs.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore = activity.viewModelStore

}
