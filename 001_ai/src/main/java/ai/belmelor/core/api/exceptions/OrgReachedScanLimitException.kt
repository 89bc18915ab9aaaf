package ai.belmelor.core.api.exceptions

/**
 * Exception thrown when the organization has reached the scan limit of its tier.
 */
class OrgReachedScanLimitException(message: String) : Exception(message)
