package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privileges
import io.renbeza.client.meta.dispatch.PrivilegeUtils.and
import io.renbeza.client.meta.dispatch.PrivilegeUtils.or

/**
 * Builds the privilege expressions of the actions.
 */
object PrivilegeExpressions {

    /** [privilege] alone. */
    fun of(privilege: Privileges): PrivilegeExpression = PrivilegeUtils.wrap(privilege)

    /** [privilege] alone, or no privilege needed when `null`. */
    fun ofPrivilege(privilege: Privileges?): PrivilegeExpression = PrivilegeUtils.wrapNullable(privilege) ?: Unprivileged

    /** [first] or [second]; a filter picks one of them by the request's arguments. */
    fun eitherOf(first: Privileges, second: Privileges): PrivilegeExpression = first or second

    /** Any one of [privileges]. */
    fun anyOf(vararg privileges: Privileges): PrivilegeExpression =
        privileges.fold(null as PrivilegeExpression?) { any, privilege -> any or PrivilegeUtils.wrap(privilege) } ?: Unprivileged

    /** [privilege] and [expression]. */
    fun allOf(privilege: Privileges, expression: PrivilegeExpression): PrivilegeExpression = privilege and expression
}
