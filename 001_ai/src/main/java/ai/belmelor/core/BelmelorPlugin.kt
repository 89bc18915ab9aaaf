/*
 * Declares a plugin with a key, a class, and setup taking a dependency graph and a Config lambda.
 */
package ai.belmelor.core

import kotlin.reflect.KClass

interface BelmelorPlugin<Config> {

    val key: String

    val instanceClass: KClass<*>

    fun setup(
        graph: Belmelor.DependencyGraph,
        configure: Config.() -> Unit,
    )
}
