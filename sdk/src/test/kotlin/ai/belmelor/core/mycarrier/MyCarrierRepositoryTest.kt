/*
 * Drives MyCarrierRepositoryImpl over the test backend in sequence: status, API key and origin
 * location, shipping locations, an order, then clearing state. The repository is built by hand
 * from a real API service, profile and organization repositories, settings backed by a private
 * SharedPreferences file and a signed-out AuthRepository. The profile is fetched before the
 * repository is built. Each step is checked against both the repository's state and what the
 * backend recorded.
 */
package ai.belmelor.core.mycarrier

import ai.belmelor.core.TestSdk
import ai.belmelor.core.auth.AuthRepository
import ai.belmelor.core.auth.SessionRepository
import ai.belmelor.core.common.AndroidAppSettings
import ai.belmelor.core.documents.models.HandlingUnit
import ai.belmelor.core.documents.models.PickTicketData
import ai.belmelor.core.mycarrier.models.MyCarrierOrder
import ai.belmelor.core.organization.OrganizationRepositoryImpl
import ai.belmelor.core.profile.ProfileRepositoryImpl
import ai.belmelor.core.repos.Repos
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyCarrierRepositoryTest {

    /** Signed out: MyCarrierRepositoryImpl only watches currentSession. */
    private class SignedOut : AuthRepository {
        /**
         * No session ever exists, and both flows stay in their starting values.
         */
        override val currentSession = MutableStateFlow<SessionRepository.AuthSession?>(null)
        override val authFlow = MutableStateFlow(SessionRepository.AuthFlow.NONE)
        override suspend fun initializeSession() {}
        /**
         * Every action succeeds without doing anything, and refreshSession yields no session.
         */
        override suspend fun refreshSession() = Result.success(null)
        override suspend fun signIn(email: String, password: String) = Result.success(Unit)
        override suspend fun signUp(email: String, password: String) = Result.success(Unit)
        override suspend fun signOut() = Result.success(Unit)
        override suspend fun sendPasswordResetEmail(email: String) = Result.success(Unit)
    }

    @Test
    fun eachMyCarrierCall() = runBlocking {
        val user = Repos.newUser()
        val api = Repos.api(user)
        val profiles = ProfileRepositoryImpl(api)
        // The profile is fetched before the organization repository, which is given these
        // profiles, is built.
        profiles.fetchUserProfile().getOrThrow()
        // A separately named preferences file lets the test read the mycarrier_enabled flag
        // directly.
        val settings = AndroidAppSettings(TestSdk.context.getSharedPreferences("mycarrier-test", Context.MODE_PRIVATE))
        val myCarrier = MyCarrierRepositoryImpl(settings, MyCarrierApiService(api), OrganizationRepositoryImpl(api, profiles), SignedOut())

        // Status
        assertFalse(myCarrier.refreshMyCarrierStatus(forceRefresh = true))
        // API key and default origin location
        myCarrier.setApiKeyOrLocation("mc-key", "LOC-1").getOrThrow()
        // The key is stored on the user's organization at the backend.
        assertEquals("mc-key", TestSdk.backend.organization(user.orgId)!!.myCarrierKey)
        assertTrue(myCarrier.refreshMyCarrierStatus(forceRefresh = true))
        assertTrue(myCarrier.usingMyCarrier.value)
        assertTrue(settings.getBoolean("mycarrier_enabled"))
        // originLocationId may be set after setApiKeyOrLocation returns, so the test waits up to 5
        // s for its first non-null value.
        assertEquals("LOC-1", withTimeout(5_000) { myCarrier.originLocationId.first { it != null } })

        // Shipping locations
        TestSdk.backend.addShippingLocation(user.orgId, buildJsonObject {
            // streetLine2 goes out as JSON null.
            put("addressId", 7); put("companyName", "Depot"); put("streetLine1", "1 Dock Rd"); put("streetLine2", null as String?)
            put("city", "Austin"); put("stateCode", "TX"); put("postalCode", "78701"); put("country", "US"); put("locationId", "LOC-1")
        })
        val location = myCarrier.fetchLocations().getOrThrow().single()
        // The label joins city, state and country: "Austin", "TX" and "US" become "Austin, TX
        // (US)".
        assertEquals("Austin, TX (US)", location.label)
        // fetchLocations also publishes the same list in locations.
        assertEquals(listOf(location), myCarrier.locations.value)

        // Order
        val (shipmentId, _) = Repos.shipmentWithScan(user)
        // One pallet of 500 measuring 40 x 48 x 50, to Dallas, TX 75201, under reference "Q-1"
        // from origin "LOC-1".
        val order = MyCarrierOrder(
            "Q-1", "LOC-1",
            listOf(HandlingUnit(id = "hu-1", weight = "500", type = "Pallet", length = "40", width = "48", height = "50")),
            PickTicketData.DestinationDetails(city = "Dallas", state = "TX", zipCode = "75201")
        )
        // The result carries the order's reference ids, just "Q-1" here.
        assertEquals(listOf("Q-1"), myCarrier.submitMyCarrierOrder(order, shipmentId).getOrThrow().referenceIds)
        val sent = TestSdk.backend.myCarrierOrders(user.orgId).single()
        assertEquals(shipmentId, sent["shipment_id"]!!.jsonPrimitive.content)
        assertEquals("Dallas", sent["destinationStop"]!!.jsonObject["city"]!!.jsonPrimitive.content)
        // The single quote unit sent. 48 x 40 x 50 = 96000 in³, which is about 55.6 ft³, so the
        // density is about 500 / 55.6 ≈ 9 lb per ft³.
        val unit = sent["quoteUnits"]!!.jsonArray.single().jsonObject
        // The longer side goes out as length; 500 lb in 55.6 ft³ is class 100.
        assertEquals("48", unit["unitLength"]!!.jsonPrimitive.content)
        assertEquals("40", unit["unitWidth"]!!.jsonPrimitive.content)
        assertEquals("100", unit["quoteCommodities"]!!.jsonArray.single().jsonObject["commodityClass"]!!.jsonPrimitive.content)

        // Clearing resets both the usingMyCarrier flow and the stored enabled flag.
        myCarrier.clearAllMyCarrierState()
        assertFalse(myCarrier.usingMyCarrier.value)
        assertFalse(settings.getBoolean("mycarrier_enabled"))
    }
}
