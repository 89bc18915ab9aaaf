/*
 * Serializable length, height and width floats plus nullable ply_file; no field has defaults.
 */
package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotsRO(
    val length: Float,
    val height:Float,
    val width: Float,
    val ply_file: String?,

)
