package io.renbeza.client.meta.bundle2

import android.os.BaseBundle
import android.os.PersistableBundle
import io.renbeza.client.meta.logging.Logger2

/**
 * A [BundleBuilder] whose bundles are [PersistableBundle]s.
 *
 * @param bundle The bundle, if any.
 * @param prefix The default bundle key prefix to use.
 * @param log The optional logger to use.
 */
class BundleStore (

        /**
         * The [PersistableBundle].
         */
        bundle:  PersistableBundle? = null,

        /**
         * The default BundleKey prefix.
         */
        prefix: String = "",

        /**
         * The optional logger.
         */
        log: Logger2? = null

) : BundleBuilder<PersistableBundle>(bundle, prefix, log) {

    /**
     * Makes every bundle created by this builder a PersistableBundle.
     */
    override fun createBundle(): PersistableBundle {
        return PersistableBundle()
    }

    /**
     * Returns a new empty bundle on each call.
     */
    fun newPersistableBundle(): PersistableBundle {
        return PersistableBundle()
    }

}
