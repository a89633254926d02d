package io.renbeza.client.meta.dispatch

/**
 * All four return the same lazy format suffix, which takes one %s argument.
 */
public object LessThanFormatA : () -> String {
    override fun invoke(): String {
        return " < %s"
    }
}

public object LessThanFormatB : () -> String {
    override fun invoke(): String {
        return " < %s"
    }
}

public object LessThanFormatC : () -> String {
    override fun invoke(): String {
        return " < %s"
    }
}

public object LessThanFormatD : () -> String {
    override fun invoke(): String {
        return " < %s"
    }
}
