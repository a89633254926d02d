package io.renbeza.client.meta

/**
 * Declares compatibility with specific Renbeza SDK versions.
 *
 * @property version Version requirement, such as "2.0.0".
 * @property operator How to compare the version, such as `>=`.
 * @property outcome If function and versions matches, use this outcome.
 * @property note Optional note.
 */
@Repeatable
@java.lang.annotation.Inherited
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.TYPEALIAS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER
)
/**
 * SOURCE retention means the compiler discards this annotation, so reflection can never read it at
 * runtime. With no arguments, the comparison is GreaterThan and the outcome is SUPPORTED.
 */
@MustBeDocumented
public annotation class Compatibility(
    public val version: String,
    public val operator: RenbezaSdk = RenbezaSdk.GreaterThan,
    public val outcome: Outcome = Outcome.SUPPORTED,
    public val note: String = ""
)
