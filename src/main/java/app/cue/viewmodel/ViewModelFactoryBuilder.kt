/*
 * Collects one ViewModel initializer per addInitializer call, then build passes all of them, in
 * the order added, to a ViewModelFactory.
 */
package app.cue.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {

    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: ViewModelExtras.() -> T) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    fun build() :ViewModelProvider.Factory = ViewModelFactory(*initializers.toTypedArray())
}
