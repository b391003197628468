package registry

import provider.DefaultProvider

/**
 * Holds the providers the app registers at start.
 */
object Registry {

    private val providers = mutableListOf<DefaultProvider>()

    fun register(provider: DefaultProvider) {
        providers.add(provider)
    }
}
