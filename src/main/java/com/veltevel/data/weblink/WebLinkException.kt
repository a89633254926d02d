/*
 * Error type that the client throws for failed or unparseable terminal replies.
 */
package com.veltevel.data.weblink

class WebLinkException(message: String) : Exception(message)
