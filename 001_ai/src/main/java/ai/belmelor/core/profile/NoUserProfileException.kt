package ai.belmelor.core.profile

/**
 * Exception thrown when no user profile is available.
 */
class NoUserProfileException(message: String = "No user profile available") : Exception(message)
