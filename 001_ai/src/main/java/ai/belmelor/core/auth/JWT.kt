package ai.belmelor.core.auth

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parsing is deferred until a claim is first read, so a malformed token throws from that accessor,
 * not from the constructor.
 */
class JWT(
    private val token: String,
) {
    /**
     * Lazily parses all payload claims on first access.
     * Yields an empty map if the payload is not a JSON object.
     */
    private val claims: Map<String, Any?> by lazy {
        // Kotlin's default lazy is synchronized and does not cache a thrown exception, so every
        // later access parses again and throws again.
        parseClaims()
    }

    /**
     * Parses the JWT payload (second segment) into a map of claims.
     *
     * @throws IllegalArgumentException if the token doesn't have 3 parts
     */
    private fun parseClaims(): Map<String, Any?> {
        // Only the segment count is checked; the header and signature segments are never read.
        val parts = token.split(".")
        require(parts.size == 3) {
            "Invalid JWT format: expected 3 parts separated by '.'"
        }

        // Padding example: a 10-character segment gets two '=' and becomes 12 characters; a length
        // already divisible by 4 is left unchanged.
        val payloadBase64 = parts[1]

        // Base64URL encoding may omit padding '=' characters, so pad to a multiple of 4.
        val paddedPayload = payloadBase64.padEnd(
            (payloadBase64.length + 3) / 4 * 4,
            '='
        )

        val decoder = Base64.UrlSafe
        val payloadBytes = decoder.decode(paddedPayload)
        val payloadJson = payloadBytes.decodeToString()

        // Throws if the decoded bytes are not valid JSON.
        val jsonObject = Json.parseToJsonElement(payloadJson)

        // A payload that is valid JSON but not an object, such as an array, yields no claims.
        if (jsonObject !is JsonObject) return emptyMap()

        return jsonObject.mapValues { (_, element) ->
            element.toAny()
        }
    }

    /**
     * Converts a [JsonElement] to a plain Kotlin object.
     */
    private fun JsonElement.toAny(): Any? = when (this) {
        is JsonPrimitive -> when {
            // isString is checked first, so a quoted "true" or "123" stays a String.
            isString -> content
            content == "true" -> true
            content == "false" -> false
            // JSON null reaches here as an unquoted "null" and maps to Kotlin null.
            content == "null" -> null
            else -> try {
                // Whole numbers that fit a Long become Long, and other numbers become Double.
                // getLongClaim truncates a Double, so 1.9 reads as 1.
                content.toLong()
            } catch (e: NumberFormatException) {
                try {
                    content.toDouble()
                } catch (e: NumberFormatException) {
                    content
                }
            }
        }
        is JsonArray -> map { it.toAny() }
        is JsonObject -> mapValues { (_, v) -> v.toAny() }
    }

    /**
     * Returns the `organization_id` claim.
     */
    val organizationId: String?
        get() = claims["organization_id"] as? String

    /**
     * Returns the `profile_id` claim.
     */
    val profileId: String?
        get() = claims["profile_id"] as? String

    /**
     * Returns the `user_role` claim.
     */
    val userRole: String?
        get() = claims["user_role"] as? String

    /**
     * Gets a custom claim by name.
     *
     * @param name The claim key to look up.
     * @return The claim value, or null if not present.
     */
    fun getClaim(name: String): Any? = claims[name]

    /**
     * Gets a string claim by name.
     */
    fun getStringClaim(name: String): String? = claims[name] as? String

    /**
     * Gets an integer claim by name.
     */
    fun getLongClaim(name: String): Long? = (claims[name] as? Number)?.toLong()

    /**
     * Gets a boolean claim by name.
     */
    fun getBooleanClaim(name: String): Boolean? = claims[name] as? Boolean

    /**
     * Returns all claims as a map.
     */
    val allClaims: Map<String, Any?>
        get() = claims
}
