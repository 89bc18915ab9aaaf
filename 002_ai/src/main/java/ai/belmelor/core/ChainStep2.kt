/*
 * Carries two chained sessions and the ActivityChain they share.
 */
package ai.belmelor.core

public data class ChainStep2<S1, S2>(
    val session1: S1,
    val session2: S2,
    internal val chain: ActivityChain
)
