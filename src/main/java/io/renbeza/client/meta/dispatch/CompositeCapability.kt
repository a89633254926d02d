/*
 * A privilege expression made of two sub-expressions joined by an OR, AND or XOR operator, so
 * expressions can nest into a tree. accepts passes the capabilities and both children to the
 * operator. size adds up the sizes of the children. filter walks down to one side of the tree.
 */
package io.renbeza.client.meta.dispatch

import java.util.Objects

public class CompositeCapability(
    val operator: CombineOp,
    val left: PrivilegeExpression,
    val right: PrivilegeExpression
) : PrivilegeExpression {
    public override fun filter(left: Boolean, recursive: Boolean): PrivilegeExpression {
        // Picks the left child when left is true, otherwise the right one. With recursive, the
        // chosen child is then asked for its own left side, and so on down.
        val target = if (left) this.left else right
        return if (recursive) target.filter(true, true) else target
    }

    public override fun accepts(capabilities: RenbezaCapabilities): Boolean {
        return operator.evaluate(capabilities, left, right)
    }

    public override val size: Int get() {
        return left.size + right.size
    }

    public override fun equals(other: Any?): Boolean {
        if (other is CompositeCapability) {
            if (other !== this) {
                // Equality is structural: the operator and both children must match. The same
                // instance counts as equal at once.
                if (operator != other.operator || left != other.left || right != other.right) {
                    return false
                }
            }
            return true
        } else {
            return false
        }
    }

    public override fun hashCode(): Int {
        return Objects.hash(operator, left, right)
    }

    public override fun toString(): String {
        return "($left $operator $right)"
    }

    public enum class CombineOp {
        OR {
            override fun evaluate(capabilities: RenbezaCapabilities, a: PrivilegeExpression, b: PrivilegeExpression): Boolean {
                // Kotlin's infix or, and and xor on Boolean evaluate both operands, so both
                // children are always checked, even when the first one decides the result.
                return a.accepts(capabilities) or b.accepts(capabilities)
            }
        },
        AND {
            override fun evaluate(capabilities: RenbezaCapabilities, a: PrivilegeExpression, b: PrivilegeExpression): Boolean {
                return a.accepts(capabilities) and b.accepts(capabilities)
            }
        },
        XOR {
            override fun evaluate(capabilities: RenbezaCapabilities, a: PrivilegeExpression, b: PrivilegeExpression): Boolean {
                return a.accepts(capabilities) xor b.accepts(capabilities)
            }
        };

        public abstract fun evaluate(capabilities: RenbezaCapabilities, a: PrivilegeExpression, b: PrivilegeExpression): Boolean

        /**
         * Prints in lower case, so the parent's toString reads like (a or b).
         */
        public override fun toString(): String {
            return name.lowercase()
        }
    }
}
