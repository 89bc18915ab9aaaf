package ai.belmelor.core.api.models

import kotlinx.serialization.Serializable

/**
 * Represents the payload required to create a new shipment model.
 */
@Serializable
sealed class CreateShipmentRequest {
    /**
     * Shared by both subclasses; updatedById and metadata are declared per subclass.
     */
    abstract val title: String
    abstract val createdById: String
}
