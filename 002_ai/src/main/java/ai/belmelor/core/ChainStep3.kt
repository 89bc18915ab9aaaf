/*
 * Carries three chained sessions and the ActivityChain they share.
 */
package ai.belmelor.core

public data class ChainStep3<S1, S2, S3>(
    val session1: S1,
    val session2: S2,
    val session3: S3,
    internal val chain: ActivityChain
)
