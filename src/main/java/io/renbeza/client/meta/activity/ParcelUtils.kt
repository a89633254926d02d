/*
 * Writes nullable ints, longs, booleans, enums and UUIDs to a Parcel, using Int.MIN_VALUE or
 * Long.MIN_VALUE to mark null. Reads must mirror the writes in the same order and with the
 * matching pair, because the Parcel stores untagged values.
 */
package io.renbeza.client.meta.activity

import android.os.Parcel
import java.util.UUID

internal object ParcelUtils {

    /**
     * Null and false both become 0, so readBoolean returns false for a null; use the nullable pair
     * to keep null.
     */
    fun writeBoolean(parcel: Parcel, boolean: Boolean?) =
        parcel.writeInt(
            if (boolean == true) 1 else 0,
        )

    inline fun <reified T: Enum<T>> writeEnum(
        parcel: Parcel,
        type: T,
    ) = parcel.writeInt(
        type.ordinal,
    )

    /**
     * A genuine Int.MIN_VALUE cannot round-trip: readInteger returns it as null.
     */
    fun writeInteger(parcel: Parcel, int: Int?) =
        parcel.writeInt(
            int ?: Int.MIN_VALUE,
        )

    fun writeLong(parcel: Parcel, long: Long?) =
        parcel.writeLong(
            long ?: Long.MIN_VALUE,
        )

    fun writeUuid(parcel: Parcel, uuid: UUID) =
        parcel.writeString(
            uuid.toString(),
        )

    /**
     * Reading a value written by writeNullableBoolean as null gives false.
     */
    fun readBoolean(parcel: Parcel) =
        parcel.readInt() == 1

    fun readNullableBoolean(parcel: Parcel): Boolean? =
        parcel.readInt().let { int ->
            if (int == Int.MIN_VALUE) null else int == 1
        }

    fun writeNullableBoolean(parcel: Parcel, bool: Boolean?) =
        parcel.writeInt(
            if (bool == null) Int.MIN_VALUE else if (bool) 1 else 0,
        )

    inline fun <reified T: Enum<T>> writeNullableEnum(
        parcel: Parcel,
        enum: T?,
    ) = parcel.writeInt(
        enum?.ordinal ?: Int.MIN_VALUE,
    )

    fun writeNullableUuid(parcel: Parcel, uuid: UUID?) =
        parcel.writeString(
            uuid?.toString(),
        )

    /**
     * Looks up the constant by its ordinal, so reordering the enum changes what stored values
     * mean, and the null marker from writeNullableEnum throws here.
     */
    inline fun <reified T: Enum<T>> readEnum(parcel: Parcel): T =
        T::class.java.enumConstants!![parcel.readInt()]

    inline fun <reified T: Enum<T>> readNullableEnum(parcel: Parcel): T? =
        parcel.readInt().let { int ->
            if (int == Int.MIN_VALUE) null else T::class.java.enumConstants?.get(int)
        }

    fun readInteger(parcel: Parcel): Int? {
        val int = parcel.readInt()
        return if (int == Int.MIN_VALUE) null else int
    }

    fun readLong(parcel: Parcel): Long? {
        val long = parcel.readLong()
        return if (long == Long.MIN_VALUE) null else long
    }

    fun readUuid(parcel: Parcel) =
        UUID.fromString(
            parcel.readString(),
        )

    fun readNullableUuid(parcel: Parcel) =
        parcel.readString()?.let { str ->
            UUID.fromString(
                str,
            )
        }
}
