/*
 * Serializable list of feature points paired with the integer index of its batch.
 */
package ai.belmelor.core.scanning.feature_points

import kotlinx.serialization.Serializable

@Serializable
data class FeaturePointFrame(
    val points: List<FeaturePoint>,
    val index: Int
)
