package io.renbeza.client.meta.bundle2

import android.content.Intent

/**
 * The handling of arg is left to each implementation.
 */
interface ProtoIntentFactory {

    /**
     * Creates a proto intent for [remoteName] (null: any package) from the given [options] and optional [arg].
     */
    fun newProtoIntent(options: ResolverOptions, remoteName: RemotePackage?,
                       arg: Any? = null): Intent?
}
