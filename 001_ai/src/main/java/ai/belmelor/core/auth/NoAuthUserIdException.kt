/*
 * Declares an exception for a missing auth user ID, carrying a default message unless one is
 * given.
 */
package ai.belmelor.core.auth

class NoAuthUserIdException(message: String = "No auth user ID found.") : Exception(message)
