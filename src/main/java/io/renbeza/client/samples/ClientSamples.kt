/*
 * Collects runnable examples of driving the Renbeza client library on Android: building an
 * Integrator, turning it into ClientOptions, getting a Client, and then inspecting, connecting,
 * configuring and disposing it. The Integrator factories feed the option and client factories
 * through default arguments, so many client samples need little more than a Context. The discovery
 * samples pass a RenbezaOnTargets or RenbezaOnTargetApps lambda to Renbeza.clientForTarget. That
 * lambda picks options from the discovered targets, and a second lambda logs the resulting client
 * or failure. The inspection samples only read state and log it. The handler and executor samples
 * chain requests through callbacks and dispose their client at the end.
 */
package io.renbeza.client.samples

import io.renbeza.client.byTargets
import io.renbeza.client.cardApplicationIds
import io.renbeza.client.cardNames
import io.renbeza.client.cardSchemes
import io.renbeza.client.domain.amountOf
import io.renbeza.client.domain.builder
import io.renbeza.client.readiness
import io.renbeza.client.supportedCountries
import io.renbeza.client.supportedLanguages
import io.renbeza.client.toRenbezaTargets
import android.content.Context
import android.os.Handler
import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.component3
import io.renbeza.client.component4
import io.renbeza.client.component5
import io.renbeza.client.component6
import io.renbeza.client.component7
import io.renbeza.client.defaultCurrency
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientHandler
import io.renbeza.client.ClientOptions
import io.renbeza.client.clientHandlerOf
import io.renbeza.client.newHandler
import io.renbeza.client.Failure
import io.renbeza.client.FailureHandler
import io.renbeza.client.failureHandlerOf
import io.renbeza.client.LogOptions
import io.renbeza.client.Manager
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.toJson
import io.renbeza.client.Readiness
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions
import io.renbeza.client.Renbeza
import io.renbeza.client.RenbezaOnTargetApps
import io.renbeza.client.RenbezaOnTargets
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStore
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.LoginRenbezaOnCredentials
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.StatsOptions
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ClientSamples {

    /**
     * Hands all arguments unchanged to createIntegratorForRenbezaIoAppSample, so its defaults and
     * results match that function.
     */
    @JvmStatic
    fun createIntegratorSample(
        id: String = "Spay-YourIntegratorId",   // Unique id of your integrator
        secret: CharArray? = null,              // Secret of your integrator
        merchant: String = "TheMerchantName",   // Renbeza merchant
        appId: Any? = "pos_app_id",             // Unique-per-app id, e.g. a `public_key` or `client_id`
        target: RenbezaTarget? = null
    ): Integrator {

        return createIntegratorForRenbezaIoAppSample(id, secret, merchant, appId, target)

    }

    /**
     * Builds the Integrator with the constructor. A null secret becomes an empty char array, so
     * the Integrator never receives a null secret. appId is kept unless it equals the literal
     * string "null", in which case a real null is stored; any other value, including a non-String,
     * passes through. The target is passed as is, and the client-for-target samples below look
     * integrators up by this value.
     */
    @JvmStatic
    fun createIntegratorForRenbezaIoAppSample(
        id: String = "Spay-YourIntegratorId",   // Unique id of your integrator
        secret: CharArray? = null,              // Secret of your integrator - keep in secure storage
        merchant: String = "TheMerchantName",   // Renbeza merchant
        appId: Any? = "pos_app_id",             // Unique-per-app id, e.g. a `public_key` or `client_id`
        target: RenbezaTarget? = null
    ): Integrator {

        // Populate environment with information about your app, library or SDK
        val env = IntegratorEnvironment.KotlinEnvironment(
            description = "kotlin-samples", // use your Kotlin version
            appId = appId.takeIf { it != "null" } // e.g. a public_key or client id
        )

        return Integrator(
            id = id,
            merchant = merchant,
            secret = secret ?: charArrayOf(),
            environment = env,
            target = target
        )

    }

    /**
     * Constructor form for a white-labelled app; label has no default, so every caller must supply
     * one. Secret and appId get the same null and "null" handling as the Renbeza.io variant.
     */
    @JvmStatic
    fun createIntegratorForWhiteLabelAppSample(
        id: String = "Spay-YourIntegratorId",   // Unique id of your integrator
        merchant: String = "TheMerchantName",   // Renbeza merchant
        secret: CharArray? = null,              // Secret of your integrator - keep in secure storage
        appId: Any? = "pos_app_id",             // Unique-per-app id, e.g. a `public_key` or `client_id`
        label: String,                          // Human-readable white label of the app
        target: RenbezaTarget? = null
    ): Integrator {

        // Named arguments make the order independent of the parameter list, which here puts
        // merchant before secret.
        return Integrator(

            id = id,

            merchant = merchant,

            secret = secret ?: charArrayOf(),

            // Populate environment with information about your app, library or SDK
            environment = IntegratorEnvironment.KotlinEnvironment(
                description = "kotlin-samples", // use your Kotlin version
                appId = appId.takeIf { it != "null" } // e.g. a public_key or client id
            ),

            // White label of the app
            label = label,

            target = target

        )

    }

    /**
     * Builder equivalent of createIntegratorForRenbezaIoAppSample: id() takes id and merchant
     * together, and kotlinEnvironment gets the same "null"-string filtering of appId.
     */
    @JvmStatic
    fun createIntegratorWithBuilderForRenbezaIoAppSample(
        id: String = "Spay-YourIntegratorId",   // Unique id of your integrator
        secret: CharArray? = null,              // Secret of your integrator - keep in secure storage
        merchant: String = "TheMerchantName",   // Renbeza merchant
        appId: Any? = "pos_app_id",             // Unique-per-app id, e.g. a `public_key` or `client_id`
        target: RenbezaTarget? = null
    ): Integrator {

        return Integrator.Builder()

            .id(id, merchant)

            .secret(secret ?: charArrayOf())

            .kotlinEnvironment(
                kotlin = "kotlin-samples", // use your Kotlin version
                app = appId.takeIf { it != "null" } // e.g. a public_key or client id
            )

            .target(target)

            .build()

    }

    /**
     * Builder form for a white-labelled app; the label is set on the builder before the
     * environment and target, and build() produces the Integrator.
     */
    @JvmStatic
    fun createIntegratorWithBuilderForWhiteLabelAppSample(
        id: String = "Spay-YourIntegratorId",   // Unique id of your integrator
        secret: CharArray? = null,              // Secret of your integrator - keep in secure storage
        merchant: String = "TheMerchantName",   // Renbeza merchant
        appId: Any? = "pos_app_id",             // Unique-per-app id, e.g. a `public_key` or `client_id`
        label: String,                          // Human-readable white label of the app
        target: RenbezaTarget? = null
    ): Integrator {

        return Integrator.Builder()

            .id(id, merchant)

            .secret(secret ?: charArrayOf())

            .label(label) // white label of the app

            .kotlinEnvironment(
                kotlin = "kotlin-samples", // use your Kotlin version
                app = appId.takeIf { it != "null" } // e.g. a public_key or client id
            )

            .target(target)

            .build()

    }

    /**
     * Adds a list of target apps to the builder. asList hands them over in the order the caller
     * passed them. Because the vararg comes last, Kotlin callers who pass apps positionally must
     * also supply every earlier argument.
     */
    @JvmStatic
    fun createIntegratorWithBuilderForThirdPartyAppSample(
        id: String = "Spay-YourIntegratorId",   // Unique id of your integrator
        merchant: String = "TheMerchantName",   // Renbeza merchant
        secret: CharArray? = null,              // Secret of your integrator - keep in secure storage
        appId: Any? = "pos_app_id",             // Unique-per-app id, e.g. a `public_key` or `client_id`
        target: RenbezaTarget? = null,
        vararg targetApps: RenbezaTargetApp
    ): Integrator {

        return Integrator.Builder()

            .id(id, merchant)

            .secret(secret)

            .kotlinEnvironment(
                kotlin = "kotlin-samples", // use your Kotlin version
                app = appId.takeIf { it != "null" } // e.g. a public_key or client id
            )

            .targetApp(targetApps.asList()) // apps you want to target

            .target(target)

            .build()

    }

    /**
     * Matches discovered targets against the given integrators. Walking byTargets() in its
     * iteration order, the first target that equals some integrator's target produces
     * ClientOptions. Example: discovered targets [A, B] and integrators for B and C give options
     * for B. With no match the callback receives null, and the delegate logs that no options were
     * provided.
     */
    @JvmStatic
    fun createClientForTargetSample(
        androidContext: Context,
        integrators: Set<Integrator>
    ) {

        createClientForTargetDelegateSample(androidContext) { context, targets, callback ->

            for (target in targets.values) {
                // Every discovered target is logged before matching, including ones with no
                // integrator.
                Log.i("renbeza-test", "Discovered Renbeza.io target app on device: $target")
            }

            // associateBy keys each integrator by its target. When two integrators share a target,
            // the one later in the set's iteration order wins; integrators with a null target sit
            // under the null key.
            val byTarget = integrators.associateBy { it.target }

            // first discovered target, in priority order, that we have an integrator for
            val options = targets.byTargets().firstNotNullOfOrNull { (target, _) ->
                byTarget[target]?.let { ClientOptions(context = context, integrator = it) }
            }

            // Invoking the callback, even with null, returns the choice to
            // Renbeza.clientForTarget; the completion lambda in
            // createClientForTargetDelegateSample then logs the outcome.
            callback.invoke(options)

        }

    }

    /**
     * General discovery entry point: onTargets decides which ClientOptions to use, and the
     * completion lambda only logs. A failure is checked first. Otherwise a null client means
     * onTargets supplied no options, and a non-null client is logged with the target of its
     * integrator.
     */
    @JvmStatic
    fun createClientForTargetDelegateSample(
        androidContext: Context,
        onTargets: RenbezaOnTargets
    ) {

        Renbeza.clientForTarget(androidContext, onTargets) { client, failure ->

            if (failure != null) {
                // asFailureException turns the Failure into a Throwable, so Log.i also prints its
                // stack trace.
                Log.i("renbeza-test", "Could not create Renbeza.io client: $failure", failure.asFailureException())
            } else {
                Log.i(
                    "renbeza-test",
                    if (client != null) "Created client for Renbeza.io target: ${client.clientOptions.integrator.target} -> $client"
                    else "No client options provided by 'onTargets'"
                )
            }

        }

    }

    /**
     * Same matching as createClientForTargetSample, but over RenbezaTargetApp entries, with
     * discovery limited to allowedTargetApps. Each discovered app is logged with its app field
     * before the first app with a matching integrator is chosen.
     */
    @JvmStatic
    fun createClientForTargetAppSample(
        androidContext: Context,
        integrators: Set<Integrator>,
        vararg allowedTargetApps: RenbezaTargetApp
    ) {

        // The lambda goes in positionally before the spread because the delegate's vararg comes
        // last. *allowedTargetApps expands the array again instead of passing it as one element.
        createClientForTargetAppDelegateSample(androidContext,

            { context, targetApps, callback ->

                for (app in targetApps) {
                    Log.i("renbeza-test", "Discovered Renbeza target app on device: ${app.app} = $app")
                }

                // Same keying as in createClientForTargetSample: duplicate targets keep the later
                // integrator.
                val byTarget = integrators.associateBy { it.target }

                // first discovered target app, in priority order, that we have an integrator for
                val options = targetApps.byTargets().firstNotNullOfOrNull { (target, _) ->
                    byTarget[target]?.let { ClientOptions(context = context, integrator = it) }
                }

                callback.invoke(options)

            },

            *allowedTargetApps

        )

    }

    /**
     * Logs the requested target apps in order, then asks Renbeza.clientForTarget to discover among
     * them. The completion lambda captures the list, so every outcome message names the apps that
     * were tried.
     */
    @JvmStatic
    fun createClientForTargetAppDelegateSample(
        androidContext: Context,
        onTargets: RenbezaOnTargetApps,
        vararg targetApps: RenbezaTargetApp
    ) {

        // toList copies the vararg array into a List, which both the log line and clientForTarget
        // receive.
        val list = targetApps.toList()
        Log.i("renbeza-test", "Renbeza apps to target in order: $list")

        Renbeza.clientForTarget(androidContext, list, onTargets) { client, failure ->

            if (failure != null) {
                Log.i("renbeza-test", "Could not create client: $failure ($list)", failure.asFailureException())
            } else {
                // Each message is left open with "(" and closed when the list is appended below,
                // so both branches share one log call.
                val message = if (client != null) {
                    "Created client for target app: ${client.clientOptions.integrator.target} -> $client ("
                } else {
                    "No client options provided by 'onTargets' ("
                }
                Log.i("renbeza-test", "$message$list)")
            }

        }

    }

    /**
     * Like the target-app sample, but discovery is driven by a white-label name, and the matched
     * integrator is rebuilt with that label before options are made. Example: label "MyLabel" and
     * an integrator for the first matching target give options built from a copy of that
     * integrator whose label is "MyLabel". Without a match the callback gets null.
     */
    @JvmStatic
    fun createClientForWhiteLabelAppSample(
        androidContext: Context,
        integrators: Set<Integrator>,
        label: String
    ) {

        createClientForWhiteLabelAppDelegateSample(androidContext,

            { context, targetApps, callback ->

                for (app in targetApps) {
                    Log.i("renbeza-test", "Discovered Renbeza white-label $label app on device: ${app.app} = $app")
                }

                // Keys integrators by target exactly as the other discovery samples do, so the
                // label does not take part in matching.
                val byTarget = integrators.associateBy { it.target }

                // first discovered target app with an integrator, relabelled with the white label
                val integrator = targetApps.byTargets().firstNotNullOfOrNull { (target, _) ->
                    byTarget[target]?.let { it.builder() }?.label(label)?.build()
                }

                // Options are created only when an integrator was found; otherwise null is handed
                // back to the discovery call.
                callback.invoke(integrator?.let { ClientOptions(context = context, integrator = it) })

            },

            label

        )

    }

    /**
     * Logs the white label, then starts discovery by label. Outcomes are logged with the label
     * appended, using the same open-parenthesis pattern as the target-app delegate.
     */
    @JvmStatic
    fun createClientForWhiteLabelAppDelegateSample(
        androidContext: Context, onTargets: RenbezaOnTargetApps, label: String) {

        Log.i("renbeza-test", "White-label Renbeza apps to target: $label")

        Renbeza.clientForTarget(androidContext, label, onTargets) { client, failure ->

            if (failure != null) {
                Log.i("renbeza-test", "Could not create client: $failure ($label)", failure.asFailureException())
            } else {
                val message = if (client != null) {
                    "Created client for white-label app: ${client.clientOptions.integrator.target} -> $client ("
                } else {
                    "No client options provided by 'onTargets' ("
                }
                Log.i("renbeza-test", "$message$label)")
            }

        }

    }

    /**
     * Moves a client toward readiness and reports the result through emit. A null or already-ready
     * readiness is emitted as is. Otherwise, unless the client is quarantined, an authenticated
     * client goes straight to configuration. An unauthenticated one logs in when onCredentials is
     * given, then configures if the login succeeded and the client is still unconfigured.
     * Configuration runs only when onStore is given. Quarantined clients, and unauthenticated ones
     * without credentials, are emitted unchanged.
     */
    @JvmStatic
    fun ensureClientReadySample(
        client: Client,
        onCredentials: LoginRenbezaOnCredentials? = null,
        onStore: ConfigureRenbezaOnStore? = null,
        requestCode: Long? = 987L,
        callback: ((Readiness?) -> Unit)? = null
    ) {

        // All logging in this sample goes through the client's own logger, so it follows that
        // client's log options.
        val log = client.log

        val clientManager = client.clientManager

        val configManager = client.configManager

        // Single exit point: logs the readiness and its seven destructured parts, then forwards it
        // to the optional callback. Each branch of the readiness lambda leads to one emit,
        // provided the login and configure completions each fire once.
        val emit = { readiness: Readiness? ->

            log("Client readiness: %s", readiness)

            if (readiness != null) {

                // component1 through component7 supply these values by position, so the names here
                // only label what each position returns.
                val (ready, authenticated, configured, quarantined, locked, created, terminal) = readiness

                log(" - ready:         %s", ready)
                log(" - authenticated: %s", authenticated)
                log(" - configured:    %s", configured)
                log(" - quarantined:   %s", quarantined)
                log(" - locked:        %s", locked)
                // %tT prints the time as hours:minutes:seconds, and %<tL reuses the same argument
                // for milliseconds. created must therefore be a value java.util.Formatter accepts
                // for %t, such as a Date, Calendar or Long.
                log(" - created:       %tT.%<tL", created)
                log(" - terminal:      %s", terminal)

            }

            callback?.invoke(readiness)

        }

        clientManager.readiness { readiness, _ ->

            if (readiness != null && !readiness.ready) {

                // Configures only when onStore is provided, then emits the readiness re-read from
                // capabilities. If capabilities are absent it falls back to the snapshot passed
                // in. Without onStore the snapshot is emitted at once.
                val configure = { current: Readiness ->

                    if (onStore != null) {
                        // The two nulls and requestCode are positional arguments. The completion
                        // ignores both its parameters and relies on re-reading capabilities
                        // instead.
                        ConfigureRenbeza.call(configManager, onStore, null, null, requestCode) { _, _ ->
                            emit(clientManager.capabilities?.readiness ?: current)
                        }
                    } else {
                        emit(current)
                    }

                }

                // a quarantined client cannot be logged in or configured
                if (!readiness.quarantined) {

                    if (readiness.authenticated) {
                        configure(readiness)
                        // return@readiness leaves the lambda, so the fallback emit at the end does
                        // not fire a second time.
                        return@readiness
                    }

                    // When credentials are absent, control falls through to the final emit with
                    // the unauthenticated readiness.
                    if (onCredentials != null) {

                        // false and null are positional arguments of LoginRenbeza.call. The
                        // completion ignores its first parameter and looks only at the failure.
                        LoginRenbeza.call(configManager, onCredentials, false, null, requestCode) { _, failure ->

                            val current = clientManager.capabilities?.readiness

                            // Order matters here. Missing capabilities fall back to the readiness
                            // from before login. A failed login or an already-configured client is
                            // reported as is. Only a successful login on an unconfigured client
                            // goes on to configure; for example, failure null and configured false
                            // lead to configure(current).
                            when {
                                current == null -> emit(readiness)
                                failure != null || current.configured -> emit(current)
                                else -> configure(current)
                            }

                        }

                        return@readiness

                    }

                }

            }

            // Reached when readiness is null or ready, when the client is quarantined, or when it
            // is unauthenticated and no onCredentials was given.
            emit(readiness)

        }

    }

    /**
     * Builder form of the client options: log level 3 with JSON output, stats options with two
     * positional values and a total duration limit of 10000, and FULL compatibility. A null
     * handler is passed to the builder as is.
     */
    @JvmStatic
    fun buildClientOptionsSample(
        context: Context,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample(),
        handler: Handler? = null
    ): ClientOptions {

        return ClientOptions.Builder()

            .context(context)

            .integrator(integrator)

            .handler(handler)

            .logOptions(3, OutputTypes.JSON)

            .statsOptions(4, 2, durationTotalLimit = 10000L)

            .compatibility(ClientCompatibility.FULL)

            .build()

    }

    /**
     * Passes the constructor-built options from createClientOptionsSample to Renbeza.newClient;
     * getOrCreateClientSample goes through Renbeza.clientOrNew instead.
     */
    @JvmStatic
    fun createClientSample(
        context: Context,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample(),
        handler: Handler? = null
    ): Client {

        return Renbeza.newClient(createClientOptionsSample(context, integrator, handler))

    }

    /**
     * Constructor form of the client options: only context, integrator, handler and log level 3
     * are set, and every other option keeps the constructor default.
     */
    @JvmStatic
    fun createClientOptionsSample(
        context: Context,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample(),
        handler: Handler? = null
    ): ClientOptions {

        val options = ClientOptions(

            context = context,

            integrator = integrator,

            handler = handler,

            logOptions = LogOptions(3)

        )
        return options

    }

    /**
     * Renbeza.clientOrNew receives a lambda that builds options. The fallback integrator is
     * created only inside that lambda, so no Integrator is built unless the lambda runs.
     */
    @JvmStatic
    fun getOrCreateClientSample(context: Context, integrator: Integrator? = null, handler: Handler? = null): Client {

        return Renbeza.clientOrNew {

            createClientOptionsSample(context, integrator ?: createIntegratorForRenbezaIoAppSample(), handler)

        }

    }

    /**
     * Renbeza.client() returns a non-null Client type here, unlike clientOrNull used by
     * getClientOrNullSample.
     */
    @JvmStatic
    fun getClientSample(): Client {

        val client = Renbeza.client()

        client.log("Client: %s", client)

        return client

    }

    /**
     * also returns the value unchanged; the client is logged only when one is present.
     */
    @JvmStatic
    fun getClientOrNullSample(): Client? {
        return Renbeza.clientOrNull().also {

            if (it != null) {

                val log = it.log

                log?.log("Client: %s", it)

            }
        }
    }

    /**
     * Discovers target apps and logs each with a 1-based priority in the set's iteration order.
     * The connected column compares the app's package name with appPackage of the descriptor
     * currently in capabilities; with no capabilities the comparison is against null. Example:
     * apps [p1, p2] with descriptor package p2 log priority 1 as false and priority 2 as true.
     */
    @JvmStatic
    fun renbezaTargetAppsSample(client: Client) {

        val log = client.log

        val clientManager = client.clientManager

        // A failure is checked first. When both the failure and the target set are null, nothing
        // is logged.
        clientManager.targets { targetApps: Set<RenbezaTargetApp>?, failure: Failure? ->

            if (failure != null) {

                log("Could not discover Renbeza target apps on device: %s", failure)

            } else if (targetApps != null) {

                val descriptor = clientManager.capabilities?.descriptor

                log("Discovered %d prioritized and *potentially* connectible Renbeza target apps on device:", targetApps.size)

                // The counter is kept separately because the loop runs over a Set, which has no
                // index.
                var priority = 1

                for (app in targetApps) {

                    log("- Priority %d: (package name, target, connected) = (%s, %s, %s)", priority, app.name, app.target, descriptor?.appPackage == app.name)

                    priority++

                }

            }

        }

    }

    /**
     * Same discovery as renbezaTargetAppsSample, but toRenbezaTargets turns the set into (package
     * name, target) pairs, which are destructured so the log shows the target instead of the app
     * object.
     */
    @JvmStatic
    fun renbezaTargetsSample(client: Client) {

        val log = client.log

        val clientManager = client.clientManager

        clientManager.targets { targetApps: Set<RenbezaTargetApp>?, failure: Failure? ->

            if (failure != null) {

                log("Could not discover Renbeza targets on device: %s", failure)

            } else if (targetApps != null) {

                val descriptor = clientManager.capabilities?.descriptor

                log("Discovered %d prioritized and *potentially* connectible Renbeza targets on device:", targetApps.size)

                var priority = 1

                for ((packageName, target) in targetApps.toRenbezaTargets()) {

                    log("- Priority %d: (package name, target, connected) = (%s, %s, %s)", priority, packageName, target, descriptor?.appPackage == packageName)

                    priority++

                }

            }

        }

    }

    /**
     * Logs two descriptors. The first, clientManager.descriptor, is read with safe calls, so each
     * field prints null when it is absent. The second, the descriptor inside capabilities, is
     * logged only when present. Each block includes a sdkVersionAtLeast check, against 1.5.0 and
     * 1.8.0 respectively.
     */
    @JvmStatic
    fun clientDescriptorSample(client: Client) {

        val log = client.log

        val clientManager = client.clientManager

        val appDescriptor = clientManager.descriptor

        val capabilities = clientManager.capabilities

        val descriptor = capabilities?.descriptor

        log("Renbeza minimum version:    %s", clientManager.minSdkVersion)


        log("Renbeza AppSwitch:          %s", appDescriptor?.sdk)

        log("Renbeza AppSwitch name:     %s", appDescriptor?.sdkName)

        log("Renbeza AppSwitch version:  %s", appDescriptor?.sdkVersion)

        log("Renbeza AppSwitch >= 1.5.0: %s", appDescriptor?.sdkVersionAtLeast(1, 5, 0))


        log("App:                        %s", appDescriptor?.app)

        log("App id:                     %s", appDescriptor?.appId)

        log("App name:                   %s", appDescriptor?.appName)

        log("App package:                %s", appDescriptor?.appPackage)

        log("App version:                %s", appDescriptor?.appVersion)


        log("Origin:                     %s", appDescriptor?.origin)


        // toJson is called directly on the nullable descriptor, so this extension takes a nullable
        // receiver.
        log("JSON representation:        %s", appDescriptor.toJson())

        if (descriptor != null) {

            log("Renbeza merchant:           %s", descriptor.merchant)


            log("Renbeza sdk:                %s", descriptor.sdk)

            log("Renbeza sdk name:           %s", descriptor.sdkName)

            log("Renbeza sdk version:        %s", descriptor.sdkVersion)


            log("Renbeza app:                %s", descriptor.app)

            log("Renbeza app id:             %s", descriptor.appId)

            log("Renbeza app name:           %s", descriptor.appName)

            log("Renbeza app package:        %s", descriptor.appPackage)

            log("Renbeza app version:        %s", descriptor.appVersion)


            log("Renbeza SDK >= 1.8.0:       %s", descriptor.sdkVersionAtLeast(1, 8, 0))

            log("Origin:                     %s", descriptor.origin)

        }

    }

    /**
     * Logs the capabilities: readiness flags, supported actions as a presence check and as the
     * value stored per action class, locales, schemes, and, when a terminal exists, its own and
     * each acquirer terminal's application ids and policies. Top-level reads use safe calls, so a
     * client without capabilities logs null values instead of failing.
     */
    @JvmStatic
    fun clientCapabilitiesSample(client: Client) {

        val log = client.log

        val clientManager = client.clientManager

        val capabilities = clientManager.capabilities

        val readiness = capabilities?.readiness

        log("Renbeza descriptor:              %s", capabilities?.descriptor)

        log("Renbeza compatibility:           %s", capabilities?.compatibility)

        log("Renbeza ready:                   %s", readiness?.ready)

        log("Renbeza authenticated:           %s", readiness?.authenticated)

        log("Renbeza configured:              %s", readiness?.configured)

        log("Renbeza quarantined:             %s", readiness?.quarantined)

        log("Renbeza locked:                  %s", readiness?.locked)


        log("Privileges:                      %s", capabilities?.privileges)

        // Each entry becomes SimpleClassName=value, and the list is sorted, so the output order
        // does not depend on the map's iteration order.
        log("Supported actions:               %s", capabilities?.supportedActions

            ?.map { "${it.key.simpleName}=${it.value}" }?.sorted()

        )

        // contains tells whether an action class is supported at all, while the get calls below
        // log the value stored for that class, which Map.get returns as null when absent.
        log("Supports local login:            %s", capabilities?.contains(LoginRenbeza::class.java)
        )

        log("Supports local config:           %s", capabilities?.contains(ConfigureRenbeza::class.java)
        )

        log("Supports payment:                %s", capabilities?.contains(PaymentTransaction::class.java)
        )

        log("Compatibility local login:       %s",

            capabilities?.supportedActions?.get(LoginRenbeza::class.java)

        )

        log("Compatibility local config:      %s",

            capabilities?.supportedActions?.get(ConfigureRenbeza::class.java)

        )

        log("Compatibility payment:           %s",

            capabilities?.supportedActions?.get(PaymentTransaction::class.java)

        )

        log("Compatibility remote login:      %s",

            capabilities?.supportedActions?.get(LoginAtRenbeza::class.java)

        )

        log("Compatibility remote config:     %s",

            capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java)

        )

        log("Supported locales:               %s", capabilities?.supportedLocales)
        log("Supported localised text ids:    %s", capabilities?.supportedLocalisedTextIds)

        log("Supported tipping variants:      %s", capabilities?.supportedTippingVariants)

        log("Supported schemes:               %s", capabilities?.supportedSchemes)
        // The Elvis operator turns a missing default scheme, or missing capabilities, into the
        // text none.
        log("Default scheme:                  %s", capabilities?.defaultScheme ?: "none")

        val terminal = capabilities?.terminal

        if (terminal != null) {

            log("Terminal config id:              %s", terminal.configId)

            log("Partner terminal id:             %s", terminal.partnerId)

            log("Terminal created:                %s", terminal.created)

            log("Terminal changed:                %s", terminal.changed)

            log("Terminal ready:                  %s", terminal.ready)

            log("Linked store:                    %s", terminal.store)

            log("Supported currencies:            %s", terminal.supportedCurrencies)

            // These are the values of maps keyed by application id; the lookups below use
            // it.aid.aid of each configured entry as the key.
            val supported = terminal.supportedApplicationIds.values
            val configured = terminal.configuredApplicationIds.values

            log("Supported application ids:       %d = %s", supported.size, supported)
            log("Configured application ids:      %d = %s", configured.size, configured)

            // configured application ids without a supported counterpart
            var unsupported = configured.filter { !terminal.supportedApplicationIds.containsKey(it.aid.aid) }

            // Example: supported keys {A, B} and configured entries for A and C give unsupported =
            // [C], logged as 1.
            log("Non-supported application ids:   %d = %s", unsupported.size, unsupported)

            // The prefix reads Derived when the policy's derived flag is set, Applied otherwise.
            // For the nullable loyalty and refund policies, a null policy also prints Applied.
            log("%s cancellation policy:     %s", if (terminal.cancellationPolicy.derived) "Derived" else "Applied", terminal.cancellationPolicy)
            log("%s loyalty policy:          %s", if (terminal.loyaltyPolicy?.derived == true) "Derived" else "Applied", terminal.loyaltyPolicy)
            log("%s refund policy:           %s", if (terminal.refundPolicy?.derived == true) "Derived" else "Applied", terminal.refundPolicy)

            log("Compatibility:                   %s", terminal.compatibility)


            log("Derived:                         %s", terminal.derived)

            // The terminal is iterated as its acquirer terminals, and index + 1 numbers them from
            // 1.
            terminal.forEachIndexed { index, it ->

                log("Acquirer terminal #%d", index + 1)

                log("- Processor:                     %s", it.processor)

                log("- Terminal id:                   %s", it.terminalId)

                log("- Acquirer terminal id:          %s", it.acquirerTerminalId)

                log("- Acquirer store id:             %s", it.acquirerStoreId)

                log("- Supported application ids:     %d = %s", it.supportedApplicationIds.size, it.supportedApplicationIds.values)
                log("- Configured application ids:    %d = %s", it.configuredApplicationIds.size, it.configuredApplicationIds.values)

                // unsupported is reassigned for each acquirer terminal, using the same key
                // comparison as for the overall terminal.
                unsupported = it.configuredApplicationIds.values.filter { aid -> !it.supportedApplicationIds.containsKey(aid.aid.aid) }

                log("- Non-supported application ids: %d = %s", unsupported.size, unsupported)

                log("- Cancellation policy:           %s", it.cancellationPolicy)
                log("- Loyalty policy:                %s", it.loyaltyPolicy)
                log("- Refund policy:                 %s", it.refundPolicy)

                log("- Compatibility:                 %s", it.compatibility)

            }

        }

        // These extension functions are called on possibly null capabilities, so they take a
        // nullable receiver.
        log("All card application ids:        %s", capabilities.cardApplicationIds())
        log("All card names:                  %s", capabilities.cardNames())
        log("All card schemes:                %s", capabilities.cardSchemes())

        log("Supported countries:             %s", capabilities.supportedCountries())

        log("Supported languages:             %s", capabilities.supportedLanguages())

    }

    /**
     * Gets a client whose clientHandler logs connection changes, connects twice, disconnects, then
     * repeats with one fewer round. Example: connect = 2 runs attempts 2.1 and 2.2 and disconnect
     * #2, then recurses with 1 for 1.1, 1.2 and disconnect #1, and stops. connect = 0 only logs. A
     * failed connect stops the chain at that attempt.
     */
    @JvmStatic
    fun clientOptionsCreateClientHandlerSample(
        context: Context,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample(),
        connect: Int = 2,
        callback: CallerCallback<Capabilities>? = null
    ): Client {

        // The handler ignores events once the client manager is disposed. It sorts events by
        // presence: capabilities without a failure is a connect, both together is a disconnect,
        // and no capabilities means the connect failed.
        val options = ClientOptions(

            context = context, integrator = integrator,

            logOptions = LogOptions(4),

            clientHandler = clientHandlerOf { client, capabilities, failure ->

                if (!client.clientManager.disposed) {

                    when {

                        capabilities != null && failure == null ->
                            client.log("POS app connected: %s", capabilities.descriptor)

                        // The prefix check must match the string built at the disconnect call
                        // below, "POS app disconnect #" followed by the round number; changing
                        // either side breaks the match.
                        capabilities != null && failure != null ->
                            client.log(

                                // explicit disconnects by this sample are logged without an error
                                if (failure.message?.startsWith("POS app disconnect #") != true) failure.error else null,

                                "POS app disconnected: %s -> %s", capabilities.descriptor, failure

                            )

                        else ->
                            client.log.err(failure?.error, "POS app cannot connect: %s", failure)

                    }

                }

            }

        )

        // Each recursive round builds new ClientOptions and passes them to Renbeza.clientOrNew.
        val client = Renbeza.clientOrNew { options }

        if (connect > 0) {

            // connect, connect again, then disconnect and repeat with one connect less
            val callerCallback = CallerCallback<Capabilities?> { capabilities, failure ->

                client.log("POS app connected callback #%d.1: %s -> (%s, %s)", connect, failure == null, capabilities, failure)

                // The caller's callback sees every attempt's result, success or failure, before
                // the chain decides whether to go on.
                callback?.invoke(capabilities, failure)

                if (failure == null) {

                    val reconnectCallback = CallerCallback<Capabilities?> { capabilities2, failure2 ->

                        client.log("POS app connected callback #%d.2: %s -> (%s, %s)", connect, failure2 == null, capabilities2, failure2)

                        callback?.invoke(capabilities2, failure2)

                        if (failure2 == null) {

                            client.log("POS app explicitly disconnecting: #%d", connect)

                            client.clientManager.disconnect("POS app disconnect #$connect")

                            // Recursion starts only after the second successful connect and the
                            // disconnect, so one round runs at a time; the connect > 1 check ends
                            // the chain after round 1.
                            if (connect > 1) {
                                clientOptionsCreateClientHandlerSample(context, integrator, connect - 1, callback)
                            }

                        }

                    }

                    client.log("Connect attempt #%d.2", connect)

                    // The reconnect is issued from inside the first connect's callback, so the two
                    // attempts run one after the other.
                    client.clientManager.connect(reconnectCallback)

                }

            }

            client.log("Connect attempt #%d.1", connect)

            // Starts the round. Everything after this line in the round happens in the callbacks.
            client.clientManager.connect(callerCallback)

        } else {

            client.log("Client not explicitly connected: %s", client)

        }

        return client

    }

    /**
     * Builds a client whose options carry the caller's failure handler and log level 3; every
     * other option keeps its default.
     */
    @JvmStatic
    fun clientOptionsFailureHandlerSample(
        context: Context,
        failureHandler: FailureHandler,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample()
    ): Client {

        val client = Renbeza.newClient(ClientOptions(

            context = context, integrator = integrator,

            logOptions = LogOptions(3),

            failureHandler = failureHandler

        ))

        return client

    }

    /**
     * Installs a failure handler made with failureHandlerOf that only logs each unhandled failure.
     * asFailureException(request) builds the logged Throwable with the request; when request is
     * null the message shows no request.
     */
    @JvmStatic
    fun clientOptionsCreateFailureHandlerSample(
        context: Context,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample()
    ): Client {

        val client = Renbeza.newClient(ClientOptions(

            context = context, integrator = integrator,

            failureHandler = failureHandlerOf { manager, request, failure ->

                manager.log(failure.asFailureException(request), "Suppressing unhandled failure: %s -> %s", failure, request ?: "no request")

            }

        ))

        return client

    }

    /**
     * Disposes the client returned by Renbeza.client(); later samples that call Renbeza.client()
     * work on whatever that call then returns.
     */
    @JvmStatic
    fun disposeClientSample() {

        val client = Renbeza.client()

        client.clientManager.dispose()

    }

    /**
     * Shows LogOptions with a level and optional output type, derives a logger with an extra tag
     * through the plus operator, and reports an exception through err.
     */
    @JvmStatic
    fun clientOptionsLogSample(
        context: Context,
        logLevel: Int,
        outputType: OutputType<*>? = null,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample()
    ): Client {

        val logOptions = LogOptions(logLevel, outputType)

        val client = Renbeza.newClient(ClientOptions(

            context = context, integrator = integrator,

            logOptions = logOptions

        ))

        client.log("Created client: %s", client)

        // Logger logging with intermediate tag
        val logger = client.log + "my_tag"

        // The tagged logger is invoked like a function, the same way as client.log.
        logger("Logger logging with intermediate tag: %s", "my_tag")

        // Error reporting
        val exception = Exception("some exception")
        logger.err(exception, "An error happened: %s", exception)

        return client

    }

    /**
     * Checks which threads the callbacks arrive on by chaining four requests across three handler
     * threads and one plain thread. Case 1 connects from handler1 and posts case 2 there. Case 2
     * fetches transactions and posts case 3 to handler2. Case 3 runs a loyalty transaction whose
     * processing is posted to handler1, then starts thread3. Case 4 fetches batches from thread3
     * and disposes the client. Each callback is checked against the expected handler's looper
     * thread.
     */
    @JvmStatic
    fun clientOptionsMyLooperHandlerSample(
        context: Context,
        statsOptions: StatsOptions? = null,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample()
    ) {

        val handler1 = newHandler("thread1")

        val handler2 = newHandler("thread2")

        val handler3 = newHandler("thread-default")

        // Both helpers return null for a null input, so checkThread can try the Handler name first
        // and fall back to the Thread name.
        val handlerStr: (Handler?) -> String? = { it?.looper?.thread?.name }

        val threadStr: (Thread?) -> String? = { it?.name }

        // An anonymous ClientOptions subclass overrides the stats options, log level 2 and
        // handler. The handler is derived from handler3 through newHandler, and case 4 checks its
        // callbacks against handler3's looper thread.
        val client = Renbeza.clientWithOptionsOrNew(object : ClientOptions(

            context = context, integrator = integrator

        ) {

            override val statsOptions = statsOptions

            override val logOptions = LogOptions(2)

            override val handler = handler3.newHandler("pos-looper")

        })

        val log = client.log + "clientOptionsMyLooperHandlerSample"

        // Logs whether a callback was invoked on the thread of the expected handler
        val checkThread = { case: Int, requestCode: String, handler: Any?, caller: String, invoker: Handler ->

            val current = Thread.currentThread()

            val wasHandler: Handler? = handler as? Handler

            val wasThread: Thread? = handler as? Thread

            if (current == invoker.looper.thread) {

                // handler tells where the request started and may be a Handler, a Thread or null;
                // invoker is the handler whose looper thread the callback is expected on. A match
                // is logged at normal level, and a mismatch goes through err with both the
                // expected handler and the actual thread.
                log("Case %d: '%s' was on <%s>, '%s' invoked on <%s>",

                    case, requestCode, handlerStr(wasHandler) ?: threadStr(wasThread), caller, threadStr(current))

            } else {

                log.err(null, "Case %d: '%s' was on <%s>, '%s' unexpectedly invoked on <%s> - <%s>",

                    case, requestCode, handlerStr(wasHandler) ?: threadStr(wasThread), caller, handlerStr(invoker), threadStr(current))

            }

        }

        // Declared as a nullable var before assignment so the Thread's own lambda and case 3 can
        // refer to it. By the time either reads it, the assignment below has happened.
        var thread3: Thread? = null

        // Case 4: request from a plain thread without a looper
        thread3 = Thread({

            val batches = object : GetBatches, RequestHandler {

                override fun onSuccess(request: Request, result: List<Batch>) = Unit

                override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {

                    checkThread(4, "requestFor", thread3, "final callback", handler3)

                    // Disposing here ends the whole chain; this is the last callback of the last
                    // case.
                    client.clientManager.dispose()

                }

            }

            client.transactionManager.requestFor(batches) { request ->

                checkThread(4, "requestFor", thread3, "request callback", handler3)

                // Processed directly on thread3, which has no looper.
                request.process()

            }

        }, "thread3")

        // Case 3: request from handler2, processed on handler1
        val case3 = Runnable {

            val loyalty = object : LoyaltyTransaction, RequestHandler {

                // The amount is computed when case 3 builds this object, after case 1 has
                // connected, so capabilities are read after the connect.
                override val amount: Amount = amountOf(0x100, client.clientManager.capabilities.defaultCurrency(""))

                // onAmount answers at once with the fixed amount through the supplied callback.
                override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) { callback(request, amount) }

                override fun onSuccess(request: Request, result: Transaction) = Unit

                override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {

                    checkThread(3, "requestFor", handler2, "final callback", handler2)

                    // thread3 starts only after case 3's final callback, so the cases never
                    // overlap.
                    thread3?.start()

                }

            }

            client.transactionManager.requestFor(loyalty) { request ->

                checkThread(3, "requestFor", handler2, "request callback", handler2)

                // Processing is posted to handler1 while the request callback ran on handler2; the
                // final callback is still checked against handler2.
                handler1.post { request.process() }

            }

        }

        // Case 2: request from handler1, processed directly
        val case2 = Runnable {

            val transactions = object : GetTransactions, RequestHandler {

                override fun onSuccess(request: Request, result: List<Transaction>) = Unit

                override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {

                    checkThread(2, "requestFor", handler1, "final callback", handler1)

                    // case 3 is posted to handler2 so that its request starts from handler2's
                    // thread.
                    handler2.post(case3)

                }

            }

            client.transactionManager.requestFor(transactions) { request ->

                checkThread(2, "requestFor", handler1, "request callback", handler1)

                // Processed inline on handler1, the thread the request callback ran on.
                request.process()

            }

        }

        // Case 1: connect from handler1
        val case1 = Runnable {

            client.clientManager.connect { _, _ ->

                checkThread(1, "connect", handler1, "connect callback", handler1)

                // case 2 is posted instead of called, so it runs in a later message on handler1
                // after the connect callback returns.
                handler1.post(case2)

            }

        }

        log("<handler1>: <%s> = <%s>", handlerStr(handler1), threadStr(handler1.looper.thread))
        log("<handler2>: <%s> = <%s>", handlerStr(handler2), threadStr(handler2.looper.thread))
        log("<default>:  <%s> = <%s>", handlerStr(handler3), threadStr(handler3.looper.thread))

        // thread3 has been created but not yet started; case 3 starts it.
        log("<thread3>:  <%s> = <%s>", "no looper", threadStr(thread3))


        // Posting case 1 is the only trigger here; everything else follows from callbacks.
        handler1.post(case1)

    }

    /**
     * Runs one loyalty transaction on a client whose handler wraps an Executor. It logs the thread
     * of each callback and the request's wait, execution and response stats, then disposes the
     * client. The default executor is a fixed pool of three threads, and close is passed to
     * newHandler along with it.
     */
    @JvmStatic
    fun clientOptionsExecutorHandlerSample(
        context: Context,
        executor: Executor = Executors.newFixedThreadPool(3),
        close: Boolean = true,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample()
    ): Client {

        val client = object : ClientOptions(

            context = context, integrator = integrator

        ) {

            override val logOptions = LogOptions(3)

            override val handler = executor.newHandler("pos-executor", close)

        }.run {

            // run makes the anonymous options the receiver, so this refers to them.
            Renbeza.clientWithOptionsOrNew(this)

        }

        val log = client.log

        val loyalty = object : LoyaltyTransaction, RequestHandler {

            override val amount: Amount = amountOf(0x100, client.clientManager.capabilities.defaultCurrency(""))


            override val processingUpdates: Boolean = true


            override fun onProcessing(request: Request, update: String?) {

                log("'onProcessing' callback on thread: %s -> %s", Thread.currentThread().name, client.clientOptions.handler)

            }

            override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {

                log("'onAmount' callback on thread: %s -> %s", Thread.currentThread().name, client.clientOptions.handler)

                // The fixed amount is returned through the callback with the same request.
                callback(request, amount)

            }


            override fun onSuccess(request: Request, result: Transaction) {

                log("'onSuccess' callback on thread: %s -> %s", Thread.currentThread().name, client.clientOptions.handler)

            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

                log("'onFailure' callback on thread: %s -> %s", Thread.currentThread().name, client.clientOptions.handler)

            }

            override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {

                log("'onFinal' callback on thread: %s -> %s", Thread.currentThread().name, client.clientOptions.handler)

                // processed(request.id) may return null, and then no stats are logged. Otherwise
                // the three stats fields are logged through a local extension that accepts any
                // value, null included.
                manager.processed(request.id)?.let {

                    fun Any?.logStats() = log("Stats: %s", this)

                    it.waitStats.logStats()
                    it.execStats.logStats()
                    it.respStats.logStats()

                }

                // Disposal follows the only request, so the returned client is disposed once the
                // transaction reaches its final callback.
                client.clientManager.dispose()

            }

        }

        client.transactionManager.requestFor(loyalty) { request ->

            log(

                "'requestFor' callback on thread: %s -> %s",

                Thread.currentThread().name, client.clientOptions.handler

            )

            // Processing starts inside the requestFor callback, so the log lines run from
            // requestFor through to onFinal.
            request.process()

        }

        return client

    }

    /**
     * Builds one object that implements RequestHandler, FailureHandler and ClientHandler. It logs
     * request creation, request options, failures, connection changes and disposal, and is
     * installed as the requestHandler of a new client.
     */
    @JvmStatic
    fun clientOptionsMultipleHandlerSample(
        context: Context,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample()
    ): Client {

        val handler = object : RequestHandler, FailureHandler, ClientHandler {

            // A null requestCode is logged as no code.
            override fun onRequest(request: Request) {

                request.log(

                    "Request obtained: %s = %s -> %s",

                    request.requestCode ?: "no code", request, request.manager

                )

            }

            override fun onRequestOptions(request: Request, options: RequestOptions) {

                request.log(

                    "Request options: %s = %s -> %s",

                    request.requestCode ?: "no code", options, request.manager

                )

            }

            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {

                manager.log(

                    failure.error,

                    "Action failure: %s = %s -> %s", request?.requestCode ?: "no code", failure, manager

                )

            }

            // Same connect and disconnect sorting as the clientHandlerOf sample, but every
            // disconnect is logged with its error.
            override fun onConnect(client: Client, capabilities: Capabilities?, failure: Failure?) {

                if (!client.clientManager.disposed) {
                    when {
                        capabilities != null && failure == null ->

                            client.log("POS app connected: %s", capabilities.descriptor)

                        capabilities != null && failure != null ->

                            client.log(
                                failure.error,
                                "POS app disconnected: %s -> %s", capabilities.descriptor, failure
                            )

                        else ->

                            client.log.err(failure?.error, "POS app cannot connect: %s", failure)
                    }
                }

            }

            // pending holds the requests still outstanding at disposal; they are only logged here.
            override fun onDispose(client: Client, pending: List<Request>) {

                client.log("Client disposed: %s -> discarded pending requests: %s", client, pending)

            }

        }

        val client = Renbeza.newClient(ClientOptions(

            context = context, integrator = integrator,

            requestHandler = handler

        ))

        return client

    }

    /**
     * When no handler is given, a new one named pos-handler is created, so the overriding handler
     * is never null.
     */
    @JvmStatic
    fun clientOptionsHandlerSample(
        context: Context,
        handler: Handler? = null,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample()
    ): Client {

        val client = object : ClientOptions(

            context = context, integrator = integrator

        ) {

            override val handler: Handler = handler ?: newHandler("pos-handler")

        }.run {

            Renbeza.newClient(this)

        }

        return client

    }

    /**
     * StatsOptions gets the log level and a set of callback ids. Null ids fall back to the default
     * set, and duplicates in the given collection collapse through toSet. Logging is fixed at
     * level 4 with the optional output type.
     */
    @JvmStatic
    fun clientOptionsStatsOptionsSample(
        context: Context,
        logLevel: Int = 2,
        callbackIds: Collection<Int>? = null,
        outputType: OutputType<*>? = null,
        integrator: Integrator = createIntegratorForRenbezaIoAppSample()
    ): Client {

        val statsOptions = StatsOptions(

            logLevel,

            callbackIds?.toSet() ?: setOf(100, 110)

        )

        val logOptions = LogOptions(4, outputType)

        val client = Renbeza.newClient(ClientOptions(

            context = context, integrator = integrator,

            logOptions = logOptions,

            statsOptions = statsOptions

        ))

        client.log("Created client: %s", client)

        return client

    }

    /**
     * Copies every option of the existing client into new ClientOptions, optionally replaces the
     * integrator, and asks the client manager for a client with these options. The old client
     * appears in the log as defunct.
     */
    @JvmStatic
    fun clientWithOptionsSample(client: Client, integrator: Integrator? = null): Client {

        val options = client.clientOptions

        // The old options' application serves as the context. resumed is inverted: true becomes
        // false, and false or null becomes true.
        val newOptions = ClientOptions(

            context = options.application,
            integrator = integrator ?: options.integrator,
            resumed = options.resumed != true,
            stickiness = options.stickiness,
            handler = options.handler,
            logOptions = options.logOptions,
            activityToResume = options.activityToResume,
            requestHandler = options.requestHandler,
            failureHandler = options.failureHandler,
            clientHandler = options.clientHandler,
            resumedDeadline = options.resumedDeadline,
            switchBackTimeout = options.switchBackTimeout,
            statsOptions = options.statsOptions,
            threadNaming = options.threadNaming

        )

        val newClient = client.clientManager.withOptions(newOptions)

        newClient.log("New client with options: %s -> %s, old defunct client: %s", newClient, newOptions, client)

        return newClient

    }

    /**
     * Defines five steps, each given the client, a request code and a result value. They read
     * capabilities, log in when not authenticated and credentials exist, configure with storeName
     * when not configured, read readiness, and read the ready flag. A step returns null when its
     * work is already done. SampleRunner takes them under the name loginConfigTransactionCancel
     * and runs them with the context, integrator and output type.
     */
    @JvmStatic
    fun loginConfigurePaymentSample(
        context: Context,
        integrator: Integrator,
        credentials: RenbezaCredentials? = null,
        storeName: String = "RANDOM",
        outputType: OutputType<*>? = OutputTypes.JSON
    ): Client {

        val samples = listOf<(Client, Long, Any?) -> Any?>(

            { client, _, _ ->

                client.clientManager.capabilities

            },

            { client, requestCode, result ->

                val capabilities = result as? Capabilities

                // Authentication is read from the result argument cast to Capabilities; a value
                // that is not Capabilities counts as not authenticated.
                if (capabilities?.readiness?.authenticated == true) {

                    // already logged in
                    null

                } else {

                    // Without credentials the step yields null, the same as when the client is
                    // already logged in.
                    credentials?.let {

                        ProcessConfigSamples.loginRenbezaSample(client, it, requestCode = requestCode)

                    }

                }

            },

            { client, requestCode, _ ->

                val capabilities = client.clientManager.capabilities

                // This step reads capabilities from the client, not from its result argument.
                if (capabilities?.readiness?.configured == true) {

                    // already configured
                    null

                } else {

                    ProcessConfigSamples.configureRenbezaSample(client, storeName = storeName, requestCode = requestCode)

                }

            },

            { client, _, _ ->

                client.clientManager.capabilities?.readiness

            },

            { client, _, _ ->

                client.clientManager.capabilities?.readiness?.ready

            }

        )

        return with(SampleRunner) {

            add(samples, "loginConfigTransactionCancel").run(context, integrator, outputType = outputType)

        }

    }

}
