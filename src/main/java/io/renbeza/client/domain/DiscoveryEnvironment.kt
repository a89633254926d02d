/*
 * Passes description and androidId unchanged to IntegratorEnvironment and adds no members.
 */
package io.renbeza.client.domain

public class DiscoveryEnvironment(

    description: String,

    androidId: String

) : IntegratorEnvironment(

    description,

    androidId

)
