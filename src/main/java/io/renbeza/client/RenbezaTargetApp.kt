/*
 * Identifies a target app by base name, optional variant and environment, validating names when
 * constructed. Equality, hashing and the default string all rest on the joined package name plus
 * target.
 */
package io.renbeza.client

class RenbezaTargetApp @JvmOverloads constructor( packageName : String, val target : RenbezaTarget = RenbezaTarget.ANY, variant : String? = null )
{

    /**
     * Fails with IllegalArgumentException when ifAvailable yields null; the message says "package
     * name" without a variant, else "name".
     */
    val name = packageName.ifAvailable { normalizeName( packageName, if ( variant.isNullOrBlank() ) { "package name" } else "name" ) } ?: throw IllegalArgumentException( "missing ${ if ( variant.isNullOrBlank() ) "package name" else "name" }" )
    /**
     * Rejects a variant the name already ends with, e.g. name "com.shop.dev" with variant "dev".
     */
    val variant = variant.ifAvailable {
        normalizeName( it, "variant" ).also { normalized ->
            if ( name.endsWith( ".$normalized" ) ) throw IllegalArgumentException( "invalid variant: $variant != $packageName" )
        }
    }
    /**
     * Built from the constructor arguments, e.g. "com.shop" and "dev" give "com.shop.dev".
     */
    val packageName = if ( this.variant != null ) "$packageName.$variant" else name

    /**
     * Computed once on first read, unsynchronized, from the base name only.
     */
    val app by lazy( LazyThreadSafetyMode.NONE ) {
        when {
            // Only the exact name io.renbeza is RENBEZA_IO. Any longer name with that prefix, e.g.
            // io.renbeza.demo, is WHITE_LABEL.
            name == "io.renbeza" -> RenbezaApp.RENBEZA_IO
            name.startsWith( "io.renbeza" ) -> RenbezaApp.WHITE_LABEL
            else -> RenbezaApp.THIRD_PARTY
        }
    }

    companion object Factory
    {
        @JvmStatic
        @JvmOverloads
        fun of( packageName : String, target : RenbezaTarget = RenbezaTarget.ANY ) = RenbezaTargetApp( packageName, target, null )

        @JvmStatic
        @JvmOverloads
        fun of( packageName : String, variant : String, target : RenbezaTarget = RenbezaTarget.ANY ) = RenbezaTargetApp( packageName, target, variant )
    }

    override fun equals( other : Any? ) = when {
        other !is RenbezaTargetApp -> false
        other === this -> true
        else -> packageName == other.packageName && target == other.target
    }

    /**
     * Hashes "packageName: target", matching the fields equals compares.
     */
    override fun hashCode() = toString().hashCode()

    override fun toString() = toString( false )

    /**
     * Passing true also forces the lazy app.
     */
    fun toString( includeApp : Boolean ) = "$packageName: $target" .let { if ( includeApp ) "$it ($app)" else it }

}
