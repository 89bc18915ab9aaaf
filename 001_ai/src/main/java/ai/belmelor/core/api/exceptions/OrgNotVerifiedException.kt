package ai.belmelor.core.api.exceptions

/**
 * Exception thrown when the user's organization has not been verified yet.
 */
class OrgNotVerifiedException(message: String) : Exception(message)
