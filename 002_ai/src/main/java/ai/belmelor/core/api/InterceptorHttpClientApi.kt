package ai.belmelor.core.api

/**
 * Marks the API for adding OkHttp interceptors to the SDK's HTTP client.
 */
@MustBeDocumented
@Target(AnnotationTarget.FUNCTION)
annotation class InterceptorHttpClientApi
