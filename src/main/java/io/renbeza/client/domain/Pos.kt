package io.renbeza.client.domain

import android.os.PersistableBundle

/**
 * The client Point-Of-Sales information.
 */
public interface Pos {

    /**
     * Custom data to be included with the terminals metadata.
     */
    public val posData: PersistableBundle?

}
