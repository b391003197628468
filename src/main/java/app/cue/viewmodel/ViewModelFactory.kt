package app.cue.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Creates one view model class with its initializer.
 */
class ViewModelInitializer<T : ViewModel>(val clazz: Class<T>, val initializer: ViewModelExtras.() -> T)

/**
 * The receiver of the initializers.
 */
class ViewModelExtras internal constructor()

/**
 * Creates each view model with the initializer of its class; a class without one is an error.
 */
class ViewModelFactory(private vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val found = initializers.firstOrNull { it.clazz == modelClass }
            ?: throw IllegalArgumentException("No initializer for ${modelClass.name}")
        @Suppress("UNCHECKED_CAST")
        return found.initializer(ViewModelExtras()) as T
    }
}
