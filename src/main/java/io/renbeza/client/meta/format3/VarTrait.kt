package io.renbeza.client.meta.format3

import io.renbeza.client.meta.format2.ReceiptFieldMapper

/** Trait naming a variable [value], which must be neither blank nor reserved. */
class VarTrait(public override val value: String) : Trait(Trait.vari, 900), Valued<String> {
    init {
        require(value.isNotBlank()) { name }
        // Reserved receipt field names cannot be variables; the message lists all reserved names.
        require(!ReceiptFieldMapper.isReserved(value)) { "$name: $value in ${ReceiptFieldMapper.reservedNames}" }
    }
    override fun toString(): String {
        return super.toString()+'='+value
    }
}
