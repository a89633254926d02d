package io.renbeza.client.meta.format3

/** Marks the single-instance traits that hold no value (styles, alignments, case and presence markers). */
interface Alignment
