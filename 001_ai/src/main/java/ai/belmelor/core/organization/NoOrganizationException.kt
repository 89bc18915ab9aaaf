/*
 * Exception for when no organization is available, with a default message if none is given.
 */
package ai.belmelor.core.organization

class NoOrganizationException(message: String = "No organization available") : Exception(message)
