/*
 * Tests FortressApiServiceImpl against two servers. One is a test backend, BackendStandIn, that
 * keeps users and organizations. The other is a throwaway local HTTP server that returns chosen
 * error statuses. The tests check that the token set with setBearerToken reaches the server, that
 * successful answers map into profile, organization and shipment models, and that failures come
 * back as failed Results with specific messages or as OrgNotVerifiedException. The API origin
 * comes from BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE, a shared global, so each test
 * sets it before it builds a service.
 */
package ai.belmelor.core.api

import ai.belmelor.backend.BackendStandIn
import ai.belmelor.core.api.exceptions.OrgNotVerifiedException
import ai.belmelor.core.api.models.CreateShipmentBaseRequest
import ai.belmelor.core.api.models.UpdateShipmentScanWeightRequest
import ai.belmelor.core.api.models.toOrganization
import ai.belmelor.core.api.models.toShipment
import ai.belmelor.core.api.models.toUserProfile
import ai.belmelor.core.common.BelmelorConstants
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FortressApiServiceTest {

    companion object {
        /**
         * The backend is created and started on first access and then shared by every test in the
         * class. Each test adds users with random keys and emails, so tests never see each other's
         * data.
         */
        val backend by lazy { BackendStandIn().apply { start() } }
    }

    /**
     * Sets the shared origin override back to the test backend every time a service is built,
     * because errorStatusesBecomeTheFailuresTheCodeNames points it at its own server.
     */
    private fun api(token: String) = FortressApiServiceImpl().apply {
        BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE = backend.baseUrl
        setBearerToken(token)
    }

    /**
     * Returns (api key, user id). Called with no organizationId, the first test expects the user's
     * organization to come back verified.
     */
    private fun newUser(organizationId: String? = null): Pair<String, String> {
        val key = "key-" + UUID.randomUUID()
        return key to backend.addUser(key, "u-${UUID.randomUUID()}@example.com", "pw", "Ada", "Lovelace", organizationId)
    }

    @Test
    fun apiKeyIsSentAsBearerTokenAndAnswersMapIntoModels() = runBlocking {
        val (key, userId) = newUser()
        val api = api(key)

        // getOrThrow fails the test on any failed Result. The profile's fullName joins the first
        // and last names with a space, so "Ada" and "Lovelace" become "Ada Lovelace".
        val profile = api.fetchUserProfile().getOrThrow().toUserProfile()
        assertEquals(userId, profile.id)
        assertEquals("Ada Lovelace", profile.fullName)
        val organization = api.fetchOrganization(profile.organization_id).getOrThrow().toOrganization()
        assertEquals(profile.organization_id, organization.id)
        assertTrue(organization.verified)

        // The shipment is read back by id to show the server stored the title and creator and
        // placed it in the caller's organization.
        val created = api.createShipment(CreateShipmentBaseRequest("Pallet 7", userId, userId)).getOrThrow()
        val shipment = api.fetchShipment(created.id).getOrThrow().toShipment()
        assertEquals("Pallet 7", shipment.title)
        assertEquals(userId, shipment.created_by_id)
        assertEquals(profile.organization_id, shipment.organization_id)

        // A key the backend does not know yields a failed Result rather than a thrown exception.
        assertTrue(api("wrong-key").fetchUserProfile().isFailure)
    }

    @Test
    fun orgNotVerifiedAnswerBecomesOrgNotVerifiedException() = runBlocking {
        // ownerId is the first user added to this unverified organization and memberId the second.
        // The test expects them to get different messages.
        val orgId = backend.addOrganization("Unverified", verified = false)
        val (_, ownerId) = newUser(orgId)
        val (memberKey, memberId) = newUser(orgId)

        // issueAccessToken gives a token that names the user, so the service can choose between
        // the owner wording and the member wording.
        val owner = api(backend.issueAccessToken(ownerId)).fetchUserProfile().exceptionOrNull()
        assertTrue(owner is OrgNotVerifiedException)
        assertEquals("Please check your email to verify the organization.", owner!!.message)
        val member = api(backend.issueAccessToken(memberId)).fetchUserProfile().exceptionOrNull()
        assertTrue(member is OrgNotVerifiedException)
        assertEquals("Your organization has not been verified yet.", member!!.message)
        // An API key is not a JWT, so it names no profile: the member's message, not a thrown parse error.
        assertEquals("Your organization has not been verified yet.", api(memberKey).fetchUserProfile().exceptionOrNull()?.message)
    }

    @Test
    fun errorStatusesBecomeTheFailuresTheCodeNames() = runBlocking {
        // Every path but /health answers with `status`.
        var status = 404
        // Port 0 lets the system pick a free port on loopback. The handler reads the `status`
        // variable at each request, so changing it between calls changes the next answer.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { ex ->
                val code = if (ex.requestURI.path == "/health") 200 else status
                // A 403 gets a plain-text body carrying the ORG_NOT_VERIFIED marker. Every other
                // code gets a small JSON detail body, for example {"detail":"status 500"}.
                val body = (if (code == 403) "Forbidden: ORG_NOT_VERIFIED" else """{"detail":"status $code"}""").toByteArray()
                ex.sendResponseHeaders(code, body.size.toLong())
                // Closing the response body with use completes the exchange.
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            BelmelorConstants.URLs.FORTRESS_API_ORIGIN_OVERRIDE = "http://127.0.0.1:${server.address.port}"
            val api = FortressApiServiceImpl().apply { setBearerToken("k") }
            val request = CreateShipmentBaseRequest("t", "u", "u")

            // A 404 from createShipment becomes a shipment-specific message, not the body text.
            assertEquals(
                "Shipment endpoint not found (404). The API is reachable but the /shipments endpoint may not exist.",
                api.createShipment(request).exceptionOrNull()?.message
            )
            status = 500
            // The same 500 produces a different message from each method. createShipment turns it
            // into generic server-error text, while fetchScanLimits passes the raw body through as
            // the message.
            assertEquals("Server error. Please try again later.", api.createShipment(request).exceptionOrNull()?.message)
            assertEquals("""{"detail":"status 500"}""", api.fetchScanLimits().exceptionOrNull()?.message)
            // An error body is not read as the updated scan.
            assertEquals("Shipment scan update failed: 500", api.updateShipmentScan("s", UpdateShipmentScanWeightRequest("u", 1f)).exceptionOrNull()?.message)
            // A marker in a body that is not JSON is still an OrgNotVerifiedException, not a thrown parse error.
            status = 403
            assertTrue(api.fetchUserProfile().exceptionOrNull() is OrgNotVerifiedException)
        } finally {
            // Runs in finally, so the server stops even when an assertion fails. The 0 means it
            // does not wait for open exchanges.
            server.stop(0)
        }
    }
}
