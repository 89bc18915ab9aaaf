/*
 * Maps domain objects into API request models by copying fields one to one, with no validation or
 * conversion.
 */
package ai.belmelor.core.api.models

import ai.belmelor.core.common.LogEntry
import ai.belmelor.core.shipments.ShipmentsRepository

// Extension functions for DTO mapping
fun LogEntry.toLogEntryRequest() = LogEntryRequest(
    timestamp = timestamp,
    log_level = log_level,
    message = message,
    appVersion = appVersion,
    deviceId = deviceId,
    userId = userId,
    metadata = metadata
)

/**
 * Only the body is carried over into the internal request type.
 */
fun ShipmentsRepository.UpdateShipmentScanRequest.toInternal() = InternalUpdateShipmentScanRequest(
    body = this.body
)
