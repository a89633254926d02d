package io.renbeza.client.meta.util

import java.util.Objects

/**
 * A description of an Android process, labelled by its [module], [name] and process [id].
 *
 * Equal descriptions share all their properties, while the hash code only depends on [module] and [affiliation].
 */
public class ProcessInfo(

    /**
     * The module this process belongs to.
     */
    public val module: String,

    /**
     * The affiliation of this process.
     */
    public val affiliation: Affiliation,

    /**
     * The Android process id.
     */
    public val id: Int,

    /**
     * The Android process name, if available, or `null`.
     */
    public val processName: String?,

    /**
     * Whether this is the main process of the application.
     */
    public val main: Boolean,

    customName: Any? = null

) : Named {

    /**
     * The name of this process: the given name, else the [affiliation], as a string.
     */
    public override val name: String = (customName ?: affiliation).toString()
    /**
     * Non-main processes get a tilde prefix, e.g. "~pay:native:1234" versus "pay:app:1234" for the
     * main one.
     */
    private val label = (if (main) "" else "~") + module + ":" + name + ":" + id

    public override fun equals(other: Any?): Boolean {
        // Identity alone does not make two descriptions equal: the id is still compared, and
        // otherwise every property must match.
        return (other is ProcessInfo) && ((this === other && id == other.id)
                || (id == other.id && affiliation == other.affiliation && module == other.module && processName == other.processName && main == other.main && name == other.name))
    }

    public override fun hashCode(): Int {
        // Equal descriptions always share module and affiliation, so they always hash alike;
        // descriptions differing only by id collide.
        return Objects.hash(module, affiliation)
    }

    /**
     * @return the label of this `ProcessInfo`, never empty or blank.
     */
    public override fun toString(): String {
        return label
    }

    /**
     * Copy this description for the same [module], but with the opposite [affiliation].
     *
     * @param id   an optional `id` of the other process
     * @param name the new name
     * @return a copy without [processName], whose [main] is toggled if an `id` is given.
     */
    public fun copy(id: Int? = null, name: Any? = null): ProcessInfo {
        // Passing an id toggles main, since the copy then describes another process; without an
        // id, main is kept as is.
        return ProcessInfo(module, affiliation.opposite(), id ?: this.id, null, if (id == null) main else main != true, name)
    }

}
