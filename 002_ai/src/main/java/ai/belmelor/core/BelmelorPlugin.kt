package ai.belmelor.core

import kotlin.reflect.KClass
import org.koin.core.module.Module

/**
 * Contract for a Belmelor SDK plugin.
 */
public interface BelmelorPlugin<Config> {
    /**
     * Unique string identifier for this plugin.
     */
    public val key: String

    /**
     * The main concrete class of this plugin SDK.
     */
    public val instanceClass: KClass<*>

    /**
     * Provides the Koin module for this plugin.
     */
    public fun module(configure: Config.() -> Unit): Module
}
