package ai.belmelor.core.shipments

import ai.belmelor.backend.writePly
import ai.belmelor.core.organization.OrganizationRepositoryImpl
import ai.belmelor.core.profile.ProfileRepositoryImpl
import ai.belmelor.core.repos.Repos
import ai.belmelor.core.scanning.validation.SnapshotValidation
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** Shipment repositories built directly over the API for a test user of the backend stand-in. */
object Ship {
    fun repository(user: Repos.User): ShipmentsRepositoryImpl {
        val api = Repos.api(user)
        val profiles = ProfileRepositoryImpl(api)
        return ShipmentsRepositoryImpl(api, profiles, OrganizationRepositoryImpl(api, profiles), Repos.online)
    }

    /** The shipments repository of the SDK built with [user]'s API key, as a host reaches it. */
    fun sdkRepository(user: Repos.User) = Repos.sdk(user).shipments as ShipmentsRepositoryImpl

    /** A snapshots zip holding one small point cloud (a 0.3 x 0.2 x 0.1 m box). */
    fun snapshotsZip(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("0.ply"))
            zip.write(writePly(floatArrayOf(0f, 0f, 0f, 0.3f, 0.2f, 0.1f, 0.1f, 0.1f, 0.05f)))
            zip.closeEntry()
        }
    }.toByteArray()

    fun validation() = SnapshotValidation(true, false, false, emptyList(), 1, 1.0, 1.0)

    /** Waits (up to 10 s) for the first value of a flow that [done] accepts. */
    suspend fun <T> Flow<T>.awaitValue(done: (T) -> Boolean): T = withTimeout(10_000) { first(done) }
}
