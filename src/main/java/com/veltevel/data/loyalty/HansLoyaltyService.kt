/*
 * Decides whether a card tap should trigger the loyalty registration prompt and records phone
 * registrations. It asks the sync server first and falls back to a local digest table. Both public
 * methods check the till's registration flag, trim the digest and build a client from the stored
 * base URL, token and till id. Every table write goes through the two private helpers. Each row
 * holds first and last seen times, a registered flag and an optional phone, so server answers are
 * kept for later offline taps.
 */
package com.veltevel.data.loyalty

import android.content.Context
import com.veltevel.data.api.HazeSyncApiClient
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.db.HanDigestDao
import com.veltevel.data.entities.HanDigestEntity
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore

/**
 * HANS digest: opaque loyalty identity from Kinetic.
 * Only digests are compared and cached; the server is asked when a client can be built.
 */
class HansLoyaltyService(
    context: Context
) {
    private val app = context.applicationContext
    /**
     * Lazy, so the database is opened on first table access rather than at construction.
     */
    private val dao by lazy { AppDatabase.getInstance(app).hanDigestDao() }
    private val tokenStore = SyncTokenStore(app)
    private val tillIdStore = TillIdStore(app)
    private val tillConfigStore = TillConfigStore(app)

    /**
     * RegisteredCustomer means no prompt is shown; NeedsRegistration carries the trimmed digest to
     * pass on to registerWithPhone.
     */
    sealed class LoyaltyPromptDecision {
        data object RegisteredCustomer : LoyaltyPromptDecision()
        data class NeedsRegistration(val hansDigest: String) : LoyaltyPromptDecision()
    }

    data class RegisterResult(val success: Boolean, val errorMessage: String? = null)

    /**
     * Decides whether a card tap needs the loyalty registration prompt.
     *
     * Online: hans-lookup, with the result written to the local cache.
     * Offline, on no answer or on failure: local digest cache only.
     */
    suspend fun evaluateForLoyaltyPrompt(hanDigestFromKinetic: String): LoyaltyPromptDecision {
        /**
         * When registration is switched off, every tap is reported as registered so the prompt
         * never appears.
         */
        if (!tillConfigStore.hansRegistrationEnabled) {
            return LoyaltyPromptDecision.RegisteredCustomer
        }
        val digest = hanDigestFromKinetic.trim()
        /**
         * A blank digest cannot be looked up or stored, so it is treated as registered rather than
         * prompting.
         */
        if (digest.isEmpty()) return LoyaltyPromptDecision.RegisteredCustomer

        val api = buildApiClient()
        if (api != null) {
            try {
                val lookup = api.getHansLookup(digest)
                // A null lookup, like a thrown exception, falls through to the cache check below
                // instead of deciding here.
                if (lookup != null) {
                    if (lookup.registered) {
                        // Passing a null phone keeps any phone already cached for this digest.
                        cacheRegistered(digest, phone = null)
                        ComponentLogger.log(
                            app,
                            ComponentLogger.Component.Payments,
                            "hans-lookup: registered=true digest=${digest.take(12)}…"
                        )
                        return LoyaltyPromptDecision.RegisteredCustomer
                    }
                    // Only refreshes lastSeenAt; a row already marked registered is left
                    // untouched.
                    touchUnregistered(digest)
                    ComponentLogger.log(
                        app,
                        ComponentLogger.Component.Payments,
                        "hans-lookup: registered=false digest=${digest.take(12)}…"
                    )
                    return LoyaltyPromptDecision.NeedsRegistration(digest)
                }
            } catch (e: Exception) {
                ComponentLogger.log(
                    app,
                    ComponentLogger.Component.Payments,
                    "hans-lookup failed, using cache",
                    e
                )
            }
        }

        val cached = dao.findByDigest(digest)
        /**
         * The offline rule is stricter than the server's: a row also needs a non-blank phone. For
         * example, a digest marked registered by an online lookup with no phone on record still
         * gets NeedsRegistration here.
         */
        if (cached != null && cached.registered && !cached.customerPhone.isNullOrBlank()) {
            return LoyaltyPromptDecision.RegisteredCustomer
        }
        touchUnregistered(digest)
        return LoyaltyPromptDecision.NeedsRegistration(digest)
    }

    /**
     * Registers a phone number for a HANS digest and caches it locally.
     */
    suspend fun registerWithPhone(hanDigestFromKinetic: String, phone: String): RegisterResult {
        if (!tillConfigStore.hansRegistrationEnabled) {
            return RegisterResult(false, "HANS registration disabled for this till")
        }
        val digest = hanDigestFromKinetic.trim()
        val phoneClean = phone.trim()
        if (digest.isEmpty() || phoneClean.isEmpty()) {
            return RegisterResult(false, "Missing digest or phone")
        }

        val api = buildApiClient()
        if (api != null) {
            try {
                // A false answer is not cached, so the digest stays unregistered locally.
                val ok = api.postHansRegister(digest, phoneClean)
                if (ok) {
                    cacheRegistered(digest, phoneClean)
                    ComponentLogger.log(
                        app,
                        ComponentLogger.Component.Payments,
                        "hans-register: success digest=${digest.take(12)}…"
                    )
                    return RegisterResult(true)
                }
                ComponentLogger.log(
                    app,
                    ComponentLogger.Component.Payments,
                    "hans-register: server rejected digest=${digest.take(12)}…"
                )
                return RegisterResult(false, "Registration rejected by server")
            } catch (e: Exception) {
                ComponentLogger.log(
                    app,
                    ComponentLogger.Component.Payments,
                    "hans-register failed",
                    e
                )
                // The message may be null when the exception carries none.
                return RegisterResult(false, e.message)
            }
        }
        // No client: the registration is still cached locally.
        cacheRegistered(digest, phoneClean)
        return RegisterResult(true)
    }

    private suspend fun touchUnregistered(digest: String) {
        val now = System.currentTimeMillis()
        // A new digest gets matching first and last seen times; an existing unregistered row keeps
        // firstSeenAt.
        val existing = dao.findByDigest(digest)
        if (existing == null) {
            dao.upsert(
                HanDigestEntity(
                    hanDigest = digest,
                    firstSeenAt = now,
                    lastSeenAt = now,
                    registered = false,
                    customerPhone = null
                )
            )
        } else if (!existing.registered) {
            dao.upsert(existing.copy(lastSeenAt = now))
        }
    }

    private suspend fun cacheRegistered(digest: String, phone: String?) {
        val now = System.currentTimeMillis()
        // The existing row is read so firstSeenAt and a previously stored phone survive. For
        // example, a blank phone over a cached phone keeps the cached one.
        val existing = dao.findByDigest(digest)
        dao.upsert(
            HanDigestEntity(
                hanDigest = digest,
                firstSeenAt = existing?.firstSeenAt ?: now,
                lastSeenAt = now,
                registered = true,
                customerPhone = phone?.takeIf { it.isNotBlank() } ?: existing?.customerPhone
            )
        )
    }

    private fun buildApiClient(): HazeSyncApiClient? {
        // A missing base URL falls back to a fixed default, so only a missing token or till id
        // leaves the service without a client.
        val baseUrl = tokenStore.baseUrl ?: "https://sync.example"
        // A null token or till id returns null, which sends both callers down their cache-only
        // path.
        val api = tokenStore.getTokenOrDefault(baseUrl) ?: return null
        val tillName = tillIdStore.tillId ?: return null
        return HazeSyncApiClient(HazeSyncConfig(baseUrl, api, tillName), app)
    }
}
