/*
 * Pairs the first chained session with the ActivityChain that queues later steps.
 */
package ai.belmelor.core

public data class ChainStep1<S1>(
    val session1: S1,
    internal val chain: ActivityChain
)
