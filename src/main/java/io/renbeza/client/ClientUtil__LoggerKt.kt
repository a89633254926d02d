@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client
