/*
 * Marks client-side descriptors; extends Descriptor and adds no members.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Descriptor

interface ClientDescriptor : Descriptor
