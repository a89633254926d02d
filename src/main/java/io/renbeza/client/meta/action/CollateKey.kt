package io.renbeza.client.meta.action

/**
 * The key callbacks of an action are collated under (RequestRouter): the action (module,
 * affiliation and name, see Message2.equals) and its relative priority.
 */
data class CollateKey(val action: Message2, val collate: Int)
