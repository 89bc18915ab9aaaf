/*
 * Declares a suspending HTTP contract: each verb takes an endpoint and the KClass to read the
 * response as, and reports failure through Result instead of throwing.
 */
package ai.belmelor.core.api

import kotlin.reflect.KClass

interface ApiService {

    suspend fun<T:Any> get(
        endpoint: String,
        responseCast: KClass<T>
    ): Result<T>

    suspend fun<T:Any> post(
        endpoint: String,
        body: Any,
        responseCast: KClass<T>
    ): Result<T>

    suspend fun<T:Any> patch(
        endpoint: String,
        body: Any,
        responseCast: KClass<T>
    ): Result<T>

    /**
     * delete carries a request body, as post and patch do.
     */
    suspend fun<T:Any> delete(
        endpoint: String,
        body: Any,
        responseCast: KClass<T>
    ): Result<T>

    @Deprecated("This is depreciated as a part of managing authentication with the Belmelor.Builder.managedAuth() or Belmelor.Builder.apiKey() functions soon.")
    fun overrideBearerToken(token: String?)

}
