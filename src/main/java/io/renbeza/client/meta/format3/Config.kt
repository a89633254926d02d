package io.renbeza.client.meta.format3

/** What a renderer outputs into; a [FunctionTrait.Transformer] works with any renderer's output. */
typealias Config = Any?
