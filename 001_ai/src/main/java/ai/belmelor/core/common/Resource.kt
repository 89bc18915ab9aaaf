package ai.belmelor.core.common

/**
 * Represents the state of a resource (loading, success, error).
 * 
 * @param T The type of data
 */
sealed class Resource<T>(
    val data: T? = null,
    val message: String? = null
) {
    /**
     * Represents a successful operation with data.
     * 
     * @param T The type of data returned
     * @param data The successful result data
     */
    class Success<T>(data: T): Resource<T>(data)
    
    /**
     * Represents a failed operation with an error message.
     * 
     * @param T The type of data
     * @param message The error message
     * @param data Optional data that may have been retrieved before the error
     */
    class Error<T>(message: String, data: T? = null): Resource<T>(data, message)
    
    /**
     * Represents a loading state.
     * 
     * @param T The type of data being loaded
     * @param data Optional data to display while loading
     */
    class Loading<T>(data: T? = null): Resource<T>(data)
}
