package io.renbeza.client

// marker
interface CallbackMethod
