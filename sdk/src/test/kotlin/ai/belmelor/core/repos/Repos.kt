package ai.belmelor.core.repos

import ai.belmelor.core.BelmelorSdk
import ai.belmelor.core.TestSdk
import ai.belmelor.core.api.FortressApiServiceImpl
import ai.belmelor.core.api.NetworkMonitor
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Test users on the backend stand-in, each with an organization of its own, and repositories built directly over the API. */
object Repos {
    class User(val key: String, val id: String, val email: String) {
        val orgId: String get() = TestSdk.backend.userByEmail(email)!!.orgId
    }

    fun newUser(): User {
        val key = "key-" + UUID.randomUUID()
        val email = "user-${UUID.randomUUID()}@example.com"
        return User(key, TestSdk.backend.addUser(key, email, "password", "Test", "User"), email)
    }

    /** The SDK built with [user]'s API key, as a host builds it. */
    fun sdk(user: User) = TestSdk.build(BelmelorSdk.Builder().apiKey(user.key))

    fun api(user: User) = FortressApiServiceImpl().apply {
        TestSdk.pointAtBackend()
        setBearerToken(user.key)
    }

    val online = object : NetworkMonitor() {
        override val isConnected = MutableStateFlow(true)
        override suspend fun awaitConnected() {}
    }

    /** A plain JSON POST to the stand-in, for setting up shipments and scans. */
    fun post(user: User, path: String, json: String): JsonObject {
        val c = URL(TestSdk.backend.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ${user.key}")
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        check(c.responseCode in 200..299) { "POST $path: ${c.responseCode} ${c.errorStream?.readBytes()?.decodeToString()}" }
        return Json.parseToJsonElement(c.inputStream.readBytes().decodeToString()).jsonObject
    }

    fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    /** Creates a shipment and one scan of [scanType] on it; returns (shipmentId, scanId). */
    fun shipmentWithScan(user: User, scanType: String = "object"): Pair<String, String> {
        val shipmentId = post(user, "/shipments", """{"title":"Test shipment"}""").str("id")
        val scanId = post(user, "/shipment_scans", """{"shipment_id":"$shipmentId","scan_type":"$scanType"}""").str("id")
        return shipmentId to scanId
    }
}
