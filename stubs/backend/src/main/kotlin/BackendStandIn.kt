// Stand-in for the SDK's backend API, which cannot be had here: an in-memory HTTP server on 127.0.0.1 serving the Fortress API paths, the Supabase auth endpoints and the event-log (changelog) endpoints the SDK calls.
package ai.belmelor.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class BackendStandIn(port: Int = 0) {
    class User(val id: String, val email: String, var password: String, val firstName: String, val lastName: String,
               val orgId: String, var invitationStatus: String?, val createdAt: String = now())
    class Org(val id: String, var name: String, var tier: String, var verified: Boolean, var ownerId: String?, var scanLimit: Int?,
              var archived: Boolean = false, var metadata: JsonObject = JsonObject(emptyMap()), var myCarrierKey: String? = null,
              val shippingLocations: MutableList<JsonObject> = mutableListOf(), val myCarrierOrders: MutableList<JsonObject> = mutableListOf())
    class Stored(val kind: String, val key: String, val bytes: ByteArray, val contentType: String, val sig: String)
    private class Job(val obj: JsonObject, val createdMs: Long)
    private class Reply(val code: Int, val body: Any?, val type: String? = null)
    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handle: Call.(List<String>) -> Any?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val lock = Any()
    private val secret = UUID.randomUUID().toString().toByteArray()
    private val users = linkedMapOf<String, User>()
    private val orgs = linkedMapOf<String, Org>()
    private val tokens = mutableMapOf<String, String>() // API key or access token -> user id
    private val refreshTokens = mutableMapOf<String, String>()
    private val shipmentsById = linkedMapOf<String, Obj>()
    private val scansById = linkedMapOf<String, Obj>()
    private val entriesById = linkedMapOf<String, Obj>()
    private val sharing = linkedMapOf<String, JsonObject>()
    private val documentsById = linkedMapOf<String, Obj>()
    private val jobsById = linkedMapOf<String, Job>()
    private val storage = linkedMapOf<String, Stored>()
    private val due = mutableListOf<Pair<Long, () -> Unit>>()
    private val logs = mutableListOf<JsonObject>()
    private val eventLogs = mutableListOf<JsonObject>()
    private var eventParams: JsonObject? = null
    private val emails = mutableListOf<String>()
    private val resets = mutableListOf<String>()
    private val requests = mutableListOf<String>()
    private val routes = mutableListOf<Route>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Delay before a queued point-cloud job lands on the scan (0 = at once). */
    @Volatile var processingDelayMs = 0L
    /** A pick-ticket job reports "processing" until this long after upload, then "completed". */
    @Volatile var jobDurationMs = 1_000L
    @Volatile var minimumAndroidVersion = "0.0.0"
    @Volatile var androidUpdateUrl = "https://play.google.com/store/apps/details?id=com.example.scannerapp"
    /** When set, the event-log endpoints require `Authorization: Bearer <changelogsToken>`. */
    @Volatile var changelogsToken: String? = null
    private val apiVersions = linkedMapOf<String, JsonObject>()

    fun start() = server.run { executor = this@BackendStandIn.executor; start() }
    fun stop() { server.stop(0); executor.shutdownNow() }

    private fun <T> locked(f: () -> T): T = synchronized(lock) { runDue(); f() }

    fun addOrganization(name: String, verified: Boolean = true, tier: String = "free", scanLimit: Int? = null): String = locked {
        UUID.randomUUID().toString().also { orgs[it] = Org(it, name, tier, verified, null, scanLimit) }
    }

    /** Adds a sign-in user; without organizationId a verified organization owned by the user is made. Returns the user id. */
    fun addUser(apiKey: String?, email: String, password: String, firstName: String = "", lastName: String = "",
                organizationId: String? = null, invitationStatus: String? = "accepted"): String = locked {
        if (users.values.any { it.email.equals(email, true) }) error("user $email exists")
        val id = UUID.randomUUID().toString()
        val org = organizationId?.let { orgs[it] ?: error("no organization $it") }
            ?: Org(UUID.randomUUID().toString(), "$email's organization", "free", true, id, null).also { orgs[it.id] = it }
        if (org.ownerId == null) org.ownerId = id
        users[id] = User(id, email, password, firstName, lastName, org.id, invitationStatus)
        apiKey?.let { tokens[it] = id }
        id
    }

    fun addApiKey(apiKey: String, userId: String) = locked { require(userId in users); tokens[apiKey] = userId }
    fun setOrganizationVerified(organizationId: String, verified: Boolean) = locked { orgs.getValue(organizationId).verified = verified }
    fun setScanLimit(organizationId: String, limit: Int?, tier: String? = null) = locked {
        orgs.getValue(organizationId).let { o -> o.scanLimit = limit; tier?.let { o.tier = it } }
    }
    fun organization(organizationId: String): Org? = locked { orgs[organizationId] }
    fun userByEmail(email: String): User? = locked { users.values.firstOrNull { it.email.equals(email, true) } }

    /** A JWT-shaped bearer token (claims sub, profile_id, email) that the server accepts for the user. */
    fun issueAccessToken(userId: String): String = locked {
        val u = users.getValue(userId)
        val enc = Base64.getUrlEncoder().withoutPadding()
        val sec = System.currentTimeMillis() / 1000
        val head = enc.encodeToString(obj("alg" to "HS256", "typ" to "JWT").toString().toByteArray())
        val body = enc.encodeToString(obj("sub" to u.id, "profile_id" to u.id, "email" to u.email, "role" to "authenticated",
            "aud" to "authenticated", "iat" to sec, "exp" to sec + 3600, "session_id" to UUID.randomUUID().toString()).toString().toByteArray())
        // The HMAC key is random for each instance, and no request ever checks the signature or
        // exp. A token works only while it is in tokens, however old it is. Supabase Auth rejects
        // a JWT once its exp has passed.
        val sig = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal("$head.$body".toByteArray())
        "$head.$body.${enc.encodeToString(sig)}".also { tokens[it] = u.id }
    }

    fun setApiVersion(service: String, version: String, metrological: Boolean = false) = locked {
        apiVersions[service] = obj("app_name" to service, "metrological" to metrological, "version" to version)
    }
    fun addShippingLocation(organizationId: String, location: JsonObject) = locked { orgs.getValue(organizationId).shippingLocations += location }
    fun myCarrierOrders(organizationId: String): List<JsonObject> = locked { orgs.getValue(organizationId).myCarrierOrders.toList() }

    /** Records a change of the metrological parameters; each changed value becomes an event-log item. */
    fun setEventLogParams(spanMin: Int, spanMax: Int, divisionValue: Int) = locked {
        val next = obj("span_min" to spanMin, "span_max" to spanMax, "division_value" to divisionValue)
        next.forEach { (k, v) ->
            val old = eventParams?.get(k)
            if (old != v) eventLogs += obj("createdAt" to now(), "parameter" to k, "oldValue" to old?.toString(),
                "newValue" to v.toString(), "sequence" to (eventLogs.size + 1).toString())
        }
        eventParams = next
    }

    val receivedLogs: List<JsonObject> get() = locked { logs.toList() }
    val sentEventLogEmails: List<String> get() = locked { emails.toList() }
    val passwordResetRequests: List<String> get() = locked { resets.toList() }
    /** "METHOD /path" of every request received, in order. */
    val receivedRequests: List<String> get() = locked { requests.toList() }
    fun shipments(): List<JsonObject> = locked { shipmentsById.values.map { JsonObject(it.toMap()) } }
    fun scans(shipmentId: String? = null): List<JsonObject> = locked { scansById.values.filter { shipmentId == null || it.str("shipment_id") == shipmentId }.map(::scanView) }
    fun entries(scanId: String? = null): List<JsonObject> = locked { entriesById.values.filter { scanId == null || it.str("shipment_scan_id") == scanId }.map { JsonObject(it.toMap()) } }
    fun sharingRecords(): List<JsonObject> = locked { sharing.values.toList() }
    fun documents(): List<JsonObject> = locked { documentsById.values.map { JsonObject(it.toMap()) } }
    fun jobs(): List<JsonObject> = locked { jobsById.values.map(::jobView) }
    fun storedObject(key: String): Stored? = locked { storage[key] }

    // ---------------------------------------------------------------- HTTP plumbing

    inner class Call(val ex: HttpExchange, val query: Map<String, List<String>>, val body: ByteArray) {
        var user: User? = null
        val me: User get() = user!!
        val org: Org get() = orgs.getValue(me.orgId)
        fun q(n: String) = query[n]?.firstOrNull()
        fun need(n: String) = q(n)?.takeIf { it.isNotEmpty() } ?: fail(422, "missing query parameter $n")
        val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrElse { fail(422, "body must be a JSON object") } }
        val parts: List<Part> by lazy { multipart(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body) }
        val file: Part get() = parts.firstOrNull { it.filename != null } ?: parts.firstOrNull { it.name == "file" } ?: fail(422, "file part missing")
        fun bearer() = ex.requestHeaders.getFirst("Authorization")?.let { Regex("(?i)^bearer\\s+(.+)$").find(it.trim())?.groupValues?.get(1) }
    }

    private fun on(method: String, path: String, auth: Boolean = true, h: Call.(List<String>) -> Any?) {
        routes += Route(method, Regex(path.replace("{*}", "(.+)").replace("{}", "([^/]+)")), auth, h)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try { locked { dispatch(ex) } } catch (e: HttpError) { Reply(e.code, e.body) } catch (e: Exception) { Reply(500, obj("detail" to e.toString(), "status" to 500)) }
        val (bytes, type) = when (val b = reply.body) {
            null -> ByteArray(0) to null
            is ByteArray -> b to (reply.type ?: "application/octet-stream")
            is JsonElement -> b.toString().toByteArray() to "application/json"
            else -> b.toString().toByteArray() to (reply.type ?: "text/plain; charset=utf-8")
        }
        type?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val raw = ex.requestBody.readBytes()
        val body = if (ex.requestHeaders.getFirst("Content-Encoding").equals("gzip", true)) GZIPInputStream(raw.inputStream()).readBytes() else raw
        val path = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
        requests += "${ex.requestMethod} $path"
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map { it.split('=', limit = 2) }
            .groupBy({ URLDecoder.decode(it[0], Charsets.UTF_8) }, { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) })
        val matching = routes.filter { it.pattern.matches(path) }
        if (matching.isEmpty()) fail(404, "Not Found")
        val route = matching.firstOrNull { it.method == ex.requestMethod } ?: fail(405, "Method Not Allowed")
        val call = Call(ex, query, body)
        if (route.auth) call.user = call.bearer()?.let { users[tokens[it]] } ?: fail(401, "Not authenticated")
        val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        return when (val r = route.handle(call, groups)) { is Reply -> r; null, Unit -> Reply(204, null); else -> Reply(200, r) }
    }

    private fun runDue() {
        val t = System.currentTimeMillis()
        due.filter { it.first <= t }.forEach { due.remove(it); it.second() }
    }

    // ---------------------------------------------------------------- model helpers

    private fun profile(u: User) = obj("id" to u.id, "first_name" to u.firstName, "last_name" to u.lastName, "organization_id" to u.orgId,
        "invitation_status" to u.invitationStatus, "email" to u.email)
    private fun display(u: User) = obj("full_name" to "${u.firstName} ${u.lastName}".trim(), "organization_name" to orgs[u.orgId]?.name.orEmpty())
    private fun isObjectScan(type: String?) = type == null || type == "object"
    private fun liveScans(shipmentId: String?) = scansById.values.filter { it.str("shipment_id") == shipmentId && it["deleted"].isNull() }
    private fun urlOf(s: Stored) = "$baseUrl/storage/${s.kind}/${s.key}?sig=${s.sig}"

    private fun store(kind: String, key: String, bytes: ByteArray, type: String) =
        Stored(kind, key, bytes, type, UUID.randomUUID().toString().replace("-", "")).also { storage[key] = it }

    private fun scanView(s: Obj): JsonObject {
        val jpg = entriesById.values.filter { it.str("shipment_scan_id") == s.str("id") && it.str("type") == "jpg" }.lastOrNull()
        return JsonObject(s + ("recent_entry_presigned_url" to el(jpg?.str("storage_path")?.let { storage[it] }?.let(::urlOf))))
    }

    private fun limits(o: Org): JsonObject {
        val own = scansById.values.filter { it.str("organization_id") == o.id }
        val objects = own.count { isObjectScan(it.str("scan_type")) }
        val docs = own.size - objects
        val lim = o.scanLimit
        return obj("tier" to o.tier, "object_scan_count" to objects, "doc_scan_count" to docs, "scan_limit" to lim,
            "can_create_object" to (lim == null || objects < lim), "can_create_doc" to (lim == null || docs < lim))
    }

    private fun sharedWith(userId: String, shipmentId: String) = sharing.values.any {
        it.str("shipment_id") == shipmentId && it.str("recipient_user_id") == userId && inst(it.str("expiration")!!).isAfter(java.time.Instant.now())
    }

    private fun Call.shipment(id: String, write: Boolean = false): Obj {
        val s = shipmentsById[id] ?: fail(404, "Shipment not found")
        if (s.str("organization_id") != me.orgId && (write || !sharedWith(me.id, id))) fail(404, "Shipment not found")
        return s
    }

    private fun Call.scan(id: String, write: Boolean = false): Obj {
        val s = scansById[id] ?: fail(404, "Shipment scan not found")
        shipment(s.str("shipment_id")!!, write)
        return s
    }

    private fun touch(s: Obj, by: String) { s["updated_at"] = el(now()); s["updated_by_id"] = el(by) }

    private fun jobView(j: Job): JsonObject {
        val done = System.currentTimeMillis() - j.createdMs >= jobDurationMs
        val pct = if (done) 100 else ((System.currentTimeMillis() - j.createdMs) * 100 / jobDurationMs).toInt()
        return JsonObject(j.obj + obj("status" to if (done) "completed" else "processing", "progress_percent" to pct,
            "progress_current" to if (done) 1 else 0, "progress_total" to 1, "progress_message" to if (done) "Completed" else "Processing",
            "started_at" to iso(j.createdMs), "completed_at" to if (done) iso(j.createdMs + jobDurationMs) else null,
            // Reading the ticket is beyond this stand-in, so a completed job carries no extracted fields.
            "result_data" to if (done) JsonObject(emptyMap()) else null))
    }

    /** Bounding box of all point clouds (.ply, or .drc when draco_decoder is installed) in a snapshots zip, as (points, [dx, dy, dz]); null when none is readable. */
    private fun cloud(zip: ByteArray): Pair<FloatArray, FloatArray>? {
        val pts = unzip(zip).mapNotNull { (name, b) ->
            when { name.endsWith(".ply", true) -> b; name.endsWith(".drc", true) -> dracoToPly(b); else -> null }?.let(::plyPoints)
        }.filter { it.isNotEmpty() }
        if (pts.isEmpty()) return null
        val all = FloatArray(pts.sumOf { it.size }).also { var o = 0; pts.forEach { p -> p.copyInto(it, o); o += p.size } }
        // Scanned snapshots include the floor the object stands on: when the band within 2 cm of the lowest y holds many
        // points (a scanned plane, 100 or more, not a lone corner), width and length come from the points above it;
        // the height still runs from the floor.
        val lowY = (1 until all.size step 3).minOf { all[it] }
        val above = (0 until all.size step 3).filter { all[it + 1] > lowY + 0.02f }
        val base = above.takeIf { it.isNotEmpty() && all.size / 3 - it.size >= 100 } ?: (0 until all.size step 3).toList()
        val ext = FloatArray(3) { a -> (if (a == 1) (0 until all.size step 3).toList() else base).map { all[it + a] }.let { it.max() - it.min() } }
        return all to ext
    }

    private fun snapshots(ext: FloatArray?, ply: String?) =
        obj("length" to (ext?.get(2) ?: 0f), "height" to (ext?.get(1) ?: 0f), "width" to (ext?.get(0) ?: 0f), "ply_file" to ply)

    private fun session(u: User): JsonObject {
        val rt = UUID.randomUUID().toString().replace("-", "")
        refreshTokens[rt] = u.id
        return obj("access_token" to issueAccessToken(u.id), "token_type" to "bearer", "expires_in" to 3600,
            "expires_at" to System.currentTimeMillis() / 1000 + 3600, "refresh_token" to rt, "user" to userInfo(u))
    }

    private fun userInfo(u: User) = obj("id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
        "email_confirmed_at" to u.createdAt, "confirmed_at" to u.createdAt, "created_at" to u.createdAt, "updated_at" to u.createdAt,
        "last_sign_in_at" to now(), "app_metadata" to obj("provider" to "email", "providers" to listOf("email")),
        "user_metadata" to obj("first_name" to u.firstName, "last_name" to u.lastName), "identities" to emptyList<Any>())

    private fun authError(code: Int, errorCode: String, msg: String): Nothing =
        throw HttpError(code, obj("code" to code, "error_code" to errorCode, "msg" to msg, "error" to errorCode, "error_description" to msg))

    private fun Call.changelogAuth() { changelogsToken?.let { if (bearer() != it) fail(401, "Invalid changelog token") } }

    init {
        server.createContext("/") { handle(it) }

        // ------------------------------------------------------------ service
        on("GET", "/health", auth = false) { obj("status" to "ok") }
        on("GET", "/version", auth = false) { JsonObject(apiVersions.toMap()) }
        on("GET", "/mobile_apps/versions", auth = false) {
            obj("android" to obj("minimum_version" to minimumAndroidVersion, "update_url" to androidUpdateUrl))
        }
        on("POST", "/mobile_apps/logs/batch") {
            val items = runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonArray }.getOrElse { fail(422, "expected a JSON array") }
            items.forEach { logs += it as? JsonObject ?: fail(422, "log entries must be objects") }
            "Stored ${items.size} log entries"
        }

        // ------------------------------------------------------------ users and organizations
        on("GET", "/users/profile") {
            if (!org.verified) fail(403, obj("code" to "ORG_NOT_VERIFIED", "message" to "Your organization has not been verified yet.", "owner_id" to org.ownerId))
            profile(me)
        }
        on("GET", "/organizations/members") {
            if (need("org_id") != me.orgId || need("requesting_user_id") != me.id) fail(403, "Not a member of this organization")
            JsonArray(users.values.filter { it.orgId == me.orgId }.map(::profile))
        }
        on("GET", "/organizations/{}") { (id) ->
            if (id != me.orgId) fail(404, "Organization not found")
            obj("id" to org.id, "name" to org.name, "tier" to org.tier, "verified" to org.verified, "archived" to org.archived, "metadata" to org.metadata)
        }
        on("GET", "/account/scan_limit") { limits(org) }

        // ------------------------------------------------------------ shipments
        on("POST", "/shipments") {
            val title = json.str("title")?.takeIf { it.isNotBlank() } ?: fail(422, "title is required")
            val id = UUID.randomUUID().toString()
            val t = now()
            val s: Obj = linkedMapOf("id" to el(id), "title" to el(title), "organization_id" to el(me.orgId),
                "created_by_id" to el(json.str("created_by_id") ?: me.id), "updated_by_id" to el(json.str("updated_by_id") ?: me.id),
                "created_at" to el(t), "updated_at" to el(t), "archived" to JsonNull, "barcodes" to JsonNull, "status" to JsonNull,
                "description" to JsonNull, "metadata" to (json["metadata"] as? JsonObject ?: JsonNull))
            shipmentsById[id] = s
            JsonObject(s)
        }
        on("GET", "/shipments") {
            val after = q("updated_after")?.let(::inst)
            val before = q("updated_before")?.let(::inst)
            val search = q("title_search")?.lowercase()
            val by = q("sort_by") ?: "updated_at"
            val desc = when (q("sort_order") ?: "desc") { "desc" -> true; "asc" -> false; else -> fail(422, "sort_order must be asc or desc") }
            fun pick(list: List<Obj>): JsonArray {
                val kept = list.filter { s ->
                    val u = inst(s.str("updated_at")!!)
                    (after == null || u.isAfter(after)) && (before == null || u.isBefore(before)) &&
                        (search == null || s.str("title")!!.lowercase().contains(search))
                }
                val order = nullsLast(if (desc) reverseOrder<Comparable<Any>>() else naturalOrder())
                @Suppress("UNCHECKED_CAST")
                val key: (Obj) -> Comparable<Any>? = when (by) {
                    "title" -> { s -> s.str("title")?.lowercase() as Comparable<Any>? }
                    "created_at", "updated_at" -> { s -> s.str(by)?.let { inst(it).toEpochMilli() } as Comparable<Any>? }
                    "width", "height", "depth", "weight" -> { s ->
                        liveScans(s.str("id")).mapNotNull { it.num("user_$by") ?: it.num(by) }.maxOrNull() as Comparable<Any>?
                    }
                    else -> fail(422, "invalid sort_by: $by")
                }
                return JsonArray(kept.sortedWith(compareBy(order, key)).map(::JsonObject))
            }
            obj("shipments" to pick(shipmentsById.values.filter { it.str("organization_id") == me.orgId }),
                "shared_with_user_shipments" to pick(shipmentsById.values.filter { it.str("organization_id") != me.orgId && sharedWith(me.id, it.str("id")!!) }))
        }
        on("GET", "/shipments/{}") { (id) -> JsonObject(shipment(id)) }
        on("PATCH", "/shipments/{}") { (id) ->
            val s = shipment(id, write = true)
            json["title"]?.let { s["title"] = el((it as? JsonPrimitive)?.content?.takeIf(String::isNotBlank) ?: fail(422, "title must not be blank")) }
            if ("archived" in json) s["archived"] = json["archived"]!!
            json["barcodes"]?.let { s["barcodes"] = it }
            (json["metadata"] as? JsonObject)?.let { s["metadata"] = merge(s["metadata"], it) }
            touch(s, json.str("updated_by_id") ?: me.id)
            JsonObject(s)
        }

        // ------------------------------------------------------------ shipment scans
        val createFields = listOf("title", "width", "height", "depth", "weight", "freight_class", "latitude", "longitude", "notes",
            "user_notes", "status", "metadata")
        val scanFields = createFields + listOf("user_width", "user_height", "user_depth", "user_center", "manual_width", "manual_height",
            "manual_depth", "scan_type", "deleted")
        fun scanType(v: JsonElement?): JsonElement {
            val t = (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.ifEmpty { null } ?: return JsonNull
            if (t !in listOf("object", "pick_ticket", "bill_of_lading", "document")) fail(422, "invalid scan_type: $t")
            return el(t)
        }
        on("POST", "/shipment_scans") {
            val sh = shipment(json.str("shipment_id") ?: fail(422, "shipment_id is required"), write = true)
            val type = scanType(json["scan_type"])
            if (json.str("organization_id").let { it != null && it != me.orgId }) fail(403, "Not a member of this organization")
            if (limits(org).str(if (isObjectScan((type as? JsonPrimitive)?.contentOrNull)) "can_create_object" else "can_create_doc") != "true")
                fail(403, "Your organization has reached the limit of scans permitted for its tier.")
            val id = UUID.randomUUID().toString()
            val s: Obj = linkedMapOf("id" to el(id), "shipment_id" to el(sh.str("id")), "organization_id" to el(me.orgId))
            scanFields.forEach { s[it] = JsonNull }
            createFields.forEach { f -> json[f]?.let { s[f] = it } }
            s["scan_type"] = type
            s["created_at"] = el(json.str("created_at") ?: now())
            s["created_by_id"] = el(json.str("created_by_id") ?: me.id)
            s["updated_at"] = el(now())
            s["updated_by_id"] = el(json.str("updated_by_id") ?: me.id)
            scansById[id] = s
            touch(sh, me.id)
            scanView(s)
        }
        on("GET", "/shipment_scans/bulk") {
            JsonObject(query["shipment_ids"].orEmpty().filter { runCatching { shipment(it) }.isSuccess }
                .associateWith { JsonArray(liveScans(it).map(::scanView)) })
        }
        on("GET", "/shipment_scans") { JsonArray(liveScans(shipment(need("shipment_id")).str("id")).map(::scanView)) }
        on("PATCH", "/shipment_scans/{}") { (id) ->
            val s = scan(id, write = true)
            json.forEach { (k, v) ->
                when (k) {
                    "metadata" -> s[k] = if (v is JsonObject) merge(s[k], v) else v
                    "scan_type" -> s[k] = scanType(v)
                    in scanFields -> s[k] = v
                }
            }
            touch(s, json.str("updated_by_id") ?: me.id)
            touch(shipment(s.str("shipment_id")!!), me.id)
            scanView(s)
        }

        // ------------------------------------------------------------ shipment entries
        on("POST", "/shipment_entries") {
            val scan = scan(json.str("shipment_scan_id") ?: fail(422, "shipment_scan_id is required"), write = true)
            if (json.str("shipment_id") != scan.str("shipment_id")) fail(422, "scan does not belong to shipment")
            val id = UUID.randomUUID().toString()
            val path = json.str("storage_path").orEmpty()
            val e: Obj = linkedMapOf("id" to el(id), "shipment_id" to scan["shipment_id"]!!, "shipment_scan_id" to scan["id"]!!,
                "organization_id" to scan["organization_id"]!!, "storage_path" to el(path), "type" to el(json.str("type") ?: fail(422, "type is required")),
                "file_name" to el(json.str("title").orEmpty()), "file_size" to el(storage[path]?.bytes?.size), "created_at" to el(now()),
                "created_by_id" to el(json.str("created_by_id") ?: me.id), "status" to el(json.str("status")),
                "storage_id" to el(json.str("storage_id")), "processed_at" to el(json.str("processed_at")))
            entriesById[id] = e
            JsonObject(e)
        }
        on("GET", "/shipment_entries") {
            val scan = scan(need("shipment_scan_id"))
            JsonArray(entriesById.values.filter { it.str("shipment_scan_id") == scan.str("id") }.map(::JsonObject))
        }
        fun Call.liveEntries(shipmentId: String, type: String) = runCatching { shipment(shipmentId) }.map {
            val live = liveScans(shipmentId).map { it.str("id") }.toSet()
            entriesById.values.filter { it.str("shipment_id") == shipmentId && it.str("type") == type && it.str("shipment_scan_id") in live }
        }.getOrNull()
        on("GET", "/shipment_entries/recent/snapshots/bulk") {
            JsonObject(query["shipment_ids"].orEmpty().mapNotNull { sid ->
                val jpgs = liveEntries(sid, "jpg") ?: return@mapNotNull null
                val latestScan = jpgs.lastOrNull()?.str("shipment_scan_id")
                sid to JsonArray(jpgs.filter { it.str("shipment_scan_id") == latestScan }.reversed().map(::JsonObject))
            }.toMap())
        }
        on("GET", "/shipment_entries/most_recent/bulk") {
            val type = need("entry_type")
            JsonObject(query["shipment_ids"].orEmpty().mapNotNull { sid -> liveEntries(sid, type)?.lastOrNull()?.let { sid to JsonObject(it) } }.toMap())
        }

        // ------------------------------------------------------------ storage
        for (kind in listOf("images", "pointclouds")) on("POST", "/storage/$kind") {
            if (q("organization_id").let { it != null && it != me.orgId }) fail(403, "Not a member of this organization")
            scan(need("shipment_scan_id"), write = true)
            val f = file
            val name = (f.filename ?: "upload").replace(Regex("[^A-Za-z0-9._-]"), "_")
            val st = store(kind, "${UUID.randomUUID()}_$name", f.data, if (kind == "images") "image/jpeg" else "application/octet-stream")
            obj("key" to st.key, "url" to urlOf(st))
        }
        on("GET", "/storage/{}/{*}", auth = false) { (kind, key) ->
            val st = storage[key]?.takeIf { it.kind == kind } ?: fail(404, "Object not found")
            if (q("sig") != st.sig && bearer()?.let { tokens[it] } == null) fail(401, "Not authenticated")
            Reply(200, st.bytes, st.contentType)
        }
        on("POST", "/storage/zips") {
            if (q("organization_id").let { it != null && it != me.orgId }) fail(403, "Not a member of this organization")
            val scan = scan(need("shipment_scan_id"), write = true)
            if (scan.str("shipment_id") != need("shipment_id")) fail(422, "scan does not belong to shipment")
            val zip = file.data
            store("zips", "${UUID.randomUUID()}_snapshots.zip", zip, "application/zip")
            snapshots(cloud(zip)?.second ?: fail(422, "no readable point cloud in the zip"), null)
        }
        on("POST", "/storage/queue-cloud-processing") {
            val scan = scan(need("shipment_scan_id"), write = true)
            if (scan.str("shipment_id") != need("shipment_id")) fail(422, "scan does not belong to shipment")
            val zip = file.data
            store("zips", "${UUID.randomUUID()}_snapshots.zip", zip, "application/zip")
            val result = cloud(zip)
            val ply = result?.let { store("pointclouds", "${UUID.randomUUID()}_${scan.str("id")}.ply", writePly(it.first), "application/octet-stream") }
            val userId = me.id
            scan["status"] = el("processing")
            val apply = {
                if (result == null || ply == null) {
                    scan["status"] = el("error")
                    scan["metadata"] = merge(scan["metadata"], obj("processing_error" to "no readable point cloud (.ply, or .drc with draco_decoder installed) in the snapshots zip"))
                } else {
                    val (dx, dy, dz) = result.second.toList()
                    scan["width"] = el(dx); scan["height"] = el(dy); scan["depth"] = el(dz)
                    scan["status"] = el("processed")
                    val id = UUID.randomUUID().toString()
                    entriesById[id] = linkedMapOf("id" to el(id), "shipment_id" to scan["shipment_id"]!!, "shipment_scan_id" to scan["id"]!!,
                        "organization_id" to scan["organization_id"]!!, "storage_path" to el(ply.key), "type" to el("ply"),
                        "file_name" to el("${scan.str("id")}.ply"), "file_size" to el(ply.bytes.size), "created_at" to el(now()),
                        "created_by_id" to el(userId), "status" to JsonNull, "storage_id" to JsonNull, "processed_at" to el(now()))
                }
                touch(scan, userId)
            }
            if (processingDelayMs <= 0) apply() else due += (System.currentTimeMillis() + processingDelayMs) to apply
            snapshots(result?.second, ply?.key)
        }

        // ------------------------------------------------------------ sharing
        on("POST", "/sharing/share_link_with_email") {
            val sh = shipment(need("shipment_id"), write = true)
            if (q("user_id").let { it != null && it != me.id }) fail(403, "user_id is not the requesting user")
            val email = need("recipient_email")
            val recipient = users.values.firstOrNull { it.email.equals(email, true) }
            val expiration = q("expiration") ?: "2099-12-31T23:59:59Z"
            inst(expiration)
            val id = UUID.randomUUID().toString()
            obj("id" to id, "created_by_id" to me.id, "created_at" to now(), "shipment_id" to sh.str("id"),
                "recipient_user_id" to recipient?.id.orEmpty(), "expiration" to expiration, "raw_email" to email,
                "recipient_display_info" to recipient?.let(::display), "creator_display_info" to display(me)).also { sharing[id] = it }
        }
        on("GET", "/sharing/self") { JsonArray(sharing.values.filter { it.str("recipient_user_id") == me.id }) }
        on("GET", "/sharing/sharing_links_created") { JsonArray(sharing.values.filter { it.str("created_by_id") == me.id }) }

        // ------------------------------------------------------------ documents
        on("POST", "/llm/pick-ticket/upload") {
            val scanId = parts.firstOrNull { it.name == "scan_id" && it.filename == null }?.data?.decodeToString() ?: fail(422, "scan_id is required")
            scan(scanId, write = true)
            val f = file
            val id = UUID.randomUUID().toString()
            val st = store("images", "pick-ticket-images/${id}_${(f.filename ?: "pick_ticket.jpg").replace(Regex("[^A-Za-z0-9._-]"), "_")}", f.data, "image/jpeg")
            val t = System.currentTimeMillis()
            jobsById[id] = Job(obj("id" to id, "job_type" to "pick_ticket", "organization_id" to me.orgId, "created_by_id" to me.id,
                "input_params" to obj("scan_id" to scanId, "storage_path" to st.key), "metadata" to null, "created_at" to iso(t),
                "updated_at" to iso(t), "error_details" to null), t)
            obj("job_id" to id, "message" to "Pick ticket processing started")
        }
        on("GET", "/jobs/{}") { (id) ->
            jobsById[id]?.takeIf { it.obj.str("organization_id") == me.orgId }?.let(::jobView) ?: fail(404, "Job not found")
        }
        on("POST", "/documents") {
            val sh = shipment(json.str("shipment_id") ?: fail(422, "shipment_id is required"), write = true)
            val type = json.str("document_type")?.takeIf { it.isNotBlank() } ?: fail(422, "document_type is required")
            val id = UUID.randomUUID().toString()
            val t = now()
            val d: Obj = linkedMapOf("id" to el(id), "shipment_id" to sh["id"]!!, "document_type" to el(type), "title" to (json["title"] ?: JsonNull),
                "scan_id" to (json["scan_id"] ?: JsonNull), "job_id" to (json["job_id"] ?: JsonNull), "images_paths" to (json["images_paths"] ?: JsonArray(emptyList())),
                "data" to (json["data"] as? JsonObject ?: JsonObject(emptyMap())), "created_at" to el(t), "updated_at" to el(t), "created_by_id" to el(me.id))
            documentsById[id] = d
            JsonObject(d)
        }
        on("PATCH", "/documents/{}") { (id) ->
            val d = documentsById[id] ?: fail(404, "Document not found")
            shipment(d.str("shipment_id")!!, write = true)
            d["data"] = merge(d["data"], json["data"] as? JsonObject ?: fail(422, "data must be an object"))
            d["updated_at"] = el(now())
            JsonObject(d)
        }

        // ------------------------------------------------------------ MyCarrier
        on("POST", "/organizations/mycarrier/api_key") {
            json.str("mycarrier_key")?.let { org.myCarrierKey = it.ifBlank { null } }
            org.metadata = JsonObject(org.metadata + ("origin_location_id" to el(json.str("origin_location_id")?.ifEmpty { null })))
            "MyCarrier settings saved"
        }
        on("GET", "/mycarrier/status") {
            val key = org.myCarrierKey
            obj("is_active" to (key != null), "is_valid" to (key != null), "message" to if (key != null) "MyCarrier integration is active" else "No MyCarrier API key is set")
        }
        on("GET", "/mycarrier/shipping-locations") {
            if (org.myCarrierKey == null) fail(400, "No MyCarrier API key is set")
            obj("shippingLocations" to org.shippingLocations, "totalCount" to org.shippingLocations.size,
                "returnedCount" to org.shippingLocations.size, "isTruncated" to false)
        }
        on("POST", "/mycarrier/order") {
            if (org.myCarrierKey == null) fail(400, "No MyCarrier API key is set")
            val sid = json.str("shipment_id")?.also { shipment(it, write = true) }
            val orders = (json["orders"] as? JsonArray)?.takeIf { it.isNotEmpty() } ?: fail(422, "orders must be a non-empty list")
            val refs = orders.map { (it as? JsonObject)?.str("quoteReferenceID") ?: fail(422, "each order needs a quoteReferenceID") }
            orders.forEach { org.myCarrierOrders += JsonObject(it.jsonObject + obj("shipment_id" to sid, "submitted_at" to now(), "submitted_by_id" to me.id)) }
            JsonArray(refs.map(::el))
        }

        // ------------------------------------------------------------ Supabase auth (/auth/v1)
        on("POST", "/auth/v1/token", auth = false) {
            when (q("grant_type")) {
                "password" -> {
                    val u = users.values.firstOrNull { it.email.equals(json.str("email"), true) && it.password == json.str("password") }
                        ?: authError(400, "invalid_credentials", "Invalid login credentials")
                    session(u)
                }
                "refresh_token" -> {
                    val uid = refreshTokens.remove(json.str("refresh_token")) ?: authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    session(users.getValue(uid))
                }
                else -> authError(400, "unsupported_grant_type", "unsupported grant_type")
            }
        }
        // Always answers with a session and sends no confirmation mail, which Supabase Auth does
        // send when email confirmation is on.
        on("POST", "/auth/v1/signup", auth = false) {
            val email = json.str("email")?.trim().orEmpty()
            val password = json.str("password").orEmpty()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) authError(400, "validation_failed", "Unable to validate email address: invalid format")
            if (password.length < 6) authError(422, "weak_password", "Password should be at least 6 characters.")
            if (users.values.any { it.email.equals(email, true) }) authError(422, "user_already_exists", "User already registered")
            val id = UUID.randomUUID().toString()
            val o = Org(UUID.randomUUID().toString(), "$email's organization", "free", false, id, null).also { orgs[it.id] = it }
            val meta = json["data"] as? JsonObject
            users[id] = User(id, email, password, meta?.str("first_name").orEmpty(), meta?.str("last_name").orEmpty(), o.id, "accepted")
            session(users.getValue(id))
        }
        on("POST", "/auth/v1/recover", auth = false) {
            // Only records the address, whether or not a user has it. No recovery mail is sent,
            // unlike Supabase Auth.
            resets += json.str("email") ?: authError(422, "validation_failed", "email is required")
            obj()
        }
        on("POST", "/auth/v1/logout", auth = false) {
            val uid = bearer()?.let { tokens[it] } ?: authError(401, "bad_jwt", "invalid JWT")
            // With scope=local, only the presented token is dropped and the user's refresh tokens
            // stay usable, whereas Supabase's local scope ends that session. Any other scope,
            // "others" included, removes every token of the user with exactly two dots, along with
            // all the user's refresh tokens, the caller's own among them. Supabase's "others"
            // scope keeps the current session.
            if (q("scope") == "local") tokens.remove(bearer()!!) else {
                tokens.entries.removeIf { it.value == uid && it.key.count { c -> c == '.' } == 2 }
                refreshTokens.entries.removeIf { it.value == uid }
            }
            null
        }
        on("GET", "/auth/v1/user", auth = false) { userInfo(bearer()?.let { tokens[it] }?.let(users::get) ?: authError(401, "bad_jwt", "invalid JWT")) }

        // ------------------------------------------------------------ event logs (changelog server)
        on("GET", "/event-logs", auth = false) { changelogAuth(); obj("service" to "ntep-changelog", "items" to eventLogs) }
        on("GET", "/event-logs/current-params", auth = false) { changelogAuth(); eventParams ?: fail(404, "No parameters recorded") }
        on("POST", "/event-logs/email", auth = false) {
            changelogAuth()
            val to = json.str("recipient")?.takeIf { it.contains('@') } ?: fail(422, "recipient must be an email address")
            emails += to
            Reply(202, obj("status" to "queued", "recipient" to to))
        }
    }
}

fun main(args: Array<String>) {
    val server = BackendStandIn(args.getOrNull(0)?.toInt() ?: 0)
    val key = args.getOrNull(1) ?: "stand-in-api-key"
    val org = server.addOrganization("Stand-in Organization")
    server.addUser(key, "user@example.com", "password", "Stand", "In", org)
    server.start()
    println(server.baseUrl)
    System.err.println("API key: $key; sign-in: user@example.com / password")
    Thread.currentThread().join()
}
