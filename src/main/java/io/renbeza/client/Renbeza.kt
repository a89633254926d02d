package io.renbeza.client

import android.content.Context
import io.renbeza.client.meta.dispatch.ClientRegistry
import java.util.concurrent.Callable

object Renbeza
{

    /**
     * Returns the current client.
     *
     * @see [newClient]
     *
     */
    @JvmStatic
    fun client(): Client = ClientRegistry.requireClient()

    /**
     * Helper method to create a new client with given [options].
     */
    @JvmStatic
    fun newClient( options : ClientOptions ) : Client = ClientRegistry.newClient( options )

    /**
     * Disposes the current client, if any, through its client manager.
     */
    @JvmStatic
    fun disposeClient() : Renbeza
    {
        // This does nothing when there is no current client or it has no client manager. It
        // returns this so calls can be chained.
        clientOrNull()?.clientManager?.dispose()
        return this
    }

    /**
     * Returns the current client, or null if there is none.
     */
    @JvmStatic
    fun clientOrNull() : Client? = ClientRegistry.getClientIfAllowed()

    // Warning-level deprecation, so callers still compile. It behaves exactly like [clientOrNull].
    @Deprecated( replaceWith = ReplaceWith( "clientOrNull()" ), message = "As of 1.5.5, use clientOrNull" )
    @JvmStatic
    fun clientIfExists() : Client? = clientOrNull()

    /**
     * Returns the current client or creates a new one using the passed [options].
     */
    fun clientOrNew( options : () -> ClientOptions ) : Client = ClientRegistry.clientOrCreate( options )

    /**
     * Returns the current client or creates a new one using the passed [options].
     */
    @JvmStatic
    fun clientOrNew( options : Callable<ClientOptions> ) : Client = clientOrNew { options.call() }

    /**
     * Returns a client for the passed [options], creating a new one if needed.
     */
    @JvmStatic
    fun clientWithOptionsOrNew( options : ClientOptions ) : Client = ClientRegistry.withOptionsOrNew( options )

    /**
     * Creates a [Client] without given target apps or label and delivers it to [callback].
     */
    @JvmStatic
    fun clientForTarget( context : Context, onTargets : RenbezaOnTargetApps?, callback : CallerCallback<Client> )
    {
        // Both target apps and label are passed as null, so neither narrows the targets.
        ClientRegistry.createClientForTarget( context, null, null, onTargets, callback )
    }

    /**
     * Creates a [Client] for the given [targetApp] and delivers it to [callback].
     */
    @JvmStatic
    fun clientForTarget( context : Context, targetApp : RenbezaTargetApp, onTargets : RenbezaOnTargetApps?, callback : CallerCallback<Client> )
    {
        // A single app is wrapped in a list and goes through the collection overload.
        clientForTarget( context, listOf( targetApp ), onTargets, callback )
    }

    /**
     * Creates a [Client] for the given target [label] and delivers it to [callback].
     */
    @JvmStatic
    fun clientForTarget( context : Context, label : String, onTargets : RenbezaOnTargetApps?, callback : CallerCallback<Client> )
    {
        // Only the label is passed. The target app collection stays null.
        ClientRegistry.createClientForTarget( context, null, label, onTargets, callback )
    }

    /**
     * Creates a [Client] for the given [targetApps] and delivers it to [callback].
     */
    @JvmStatic
    fun clientForTarget( context : Context, targetApps : Collection<RenbezaTargetApp>, onTargets : RenbezaOnTargetApps?, callback : CallerCallback<Client> )
    {
        // Only the target apps are passed. The label stays null.
        ClientRegistry.createClientForTarget( context, targetApps, null, onTargets, callback )
    }

}
