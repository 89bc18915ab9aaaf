package ai.belmelor.core.api.exceptions

/**
 * Exception thrown when no organization is available.
 */
class NoOrganizationException(
    message: String = "No organization available"
) : Exception(message)
