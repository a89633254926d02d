package io.renbeza.client.meta.action

/**
 * How the process hosting an action's module is reached: started, bound, or reached by broadcast
 * once unbound. Travels as its ordinal (Message2.writeToParcel).
 */
enum class ConnectMode {
    START,
    BIND,
    UNBIND
}
