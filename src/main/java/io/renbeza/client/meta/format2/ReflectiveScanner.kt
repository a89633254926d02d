package io.renbeza.client.meta.format2

import java.lang.reflect.AccessibleObject
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID

/**
 * Walks an object graph reflectively and stores the values of members
 * annotated with [Compatibility] in the given store.
 */
class ReflectiveScanner(
    private val store: Bindings,
) {
    /**
     * Reads the member; the value of an annotated member is stored and not scanned further,
     * any other value within the package is returned for scanning.
     */
    fun scanElement(
        target: Any?,
        element: AnnotatedElement,
        pkg: String,
        targets: MutableSet<Any>
    ): Any? {
        // The member is read before its annotations are checked, so every scanned getter is
        // invoked.
        val o = invokeMember(target, element)
        for (annotation in element.annotations) {
            if (annotation is Compatibility) {
                for (name in annotation.field) {
                    val s = ParseUtil.canonicalKey(name)
                    val entry = store.getEntry(s)
                    // Store the value under each key named by the annotation
                    store.putEntry(s, store.resolve(s, entry?.text, o))
                }
                // An annotated in-package value is recorded as a target, but its members are not
                // scanned.
                if (o != null && isInPackage(o, pkg)) {
                    targets.add(o)
                }
                return null
            }
        }
        // A null value or one outside the package stops recursion here.
        if (isInPackage(o, pkg)) {
            return o
        }
        return null
    }

    fun invokeMember(target: Any?, element: AnnotatedElement): Any? {
        // Only Field and Method reach this point from scanMembers. Any other member type throws.
        val member = element as AccessibleObject
        try {
            member.isAccessible = true
            return when (member) {
                is Method -> member.invoke(target)
                is Field -> member.get(target)
                else -> throw IllegalStateException("!$member ~ $target")
            }
        } finally {
            // Accessibility is reset even when the read throws.
            member.isAccessible = false
        }
    }

    /**
     * A type without a package gets a fresh random name on each call, so prefix checks against it
     * fail in practice.
     */
    fun packageName(type: Class<*>): String =
        type.`package`?.name ?: UUID.randomUUID().toString()

    /**
     * Collects the target and the objects reachable through its non-static members
     * within the target's package. An empty set is returned if null is provided.
     */
    fun scanObject(target: Any?): Set<Any> {
        return if (target != null) {
            // This is an identity set: objects that are equal() are still visited separately, and
            // cycles stop at the first repeat.
            val set = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            try {
                val type = target.javaClass
                // An Exception aborts the rest of the walk, but the targets already collected are
                // kept.
                scanType(target, type, packageName(type), set)
            } catch (ignore: Exception) {
                // Keep what was collected before the failure
            }
            set
        } else emptySet()
    }

    /**
     * Scan and walk through members of the type recursively.
     * @param zuper is true when scanning a supertype of an already registered target
     */
    fun scanType(
        target: Any,
        type: Class<*>,
        pkg: String,
        targets: MutableSet<Any>,
        zuper: Boolean = false
    ) {
        // Supertype passes skip the add because the target is already registered.
        if (zuper || targets.add(target)) {
            scanMembers(target, type, pkg, targets)
            // Interfaces are scanned without the package check that applies to superclasses.
            for (face in type.interfaces) {
                scanType(target, face, pkg, targets, true)
            }
            // superclass is null for interfaces and Object, and isInPackage(null) returns false.
            type.superclass.let { supa ->
                if (isInPackage(supa, pkg)) {
                    scanType(target, supa, pkg, targets, true)
                }
            }
        }
    }

    fun scanMembers(target: Any, type: Class<*>, pkg: String, targets: MutableSet<Any>) {
        for (field in type.declaredFields) {
            if (field.isNonStatic()) {
                scanElement(target, field, pkg, targets)?.let { v ->
                    scanType(v, v.javaClass, pkg, targets)
                }
            }
        }
        for (method in type.declaredMethods) {
            // Only methods without parameters can be invoked with just the target.
            if (method.isNonStatic() && method.parameterTypes.isEmpty()) {
                scanElement(target, method, pkg, targets)?.let { v ->
                    scanType(v, v.javaClass, pkg, targets)
                }
            }
        }
    }

    fun isInPackage(target: Any?, pkg: String): Boolean {
        return if (target != null) {
            // This is a plain prefix match, so "a.b" also accepts "a.b.c" and "a.bc".
            packageName(if (target is Class<*>) target else target.javaClass).startsWith(pkg)
        } else false
    }

    fun Member.isNonStatic() = !Modifier.isStatic(modifiers)

    override fun toString(): String = store.toString()
}
