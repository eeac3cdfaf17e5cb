/*
 * Stand-in for Realm's RealmQuery (io.realm), see Realm.kt: conditions on the models' fields,
 * named as in the model classes, and an optional sort.
 */
package io.realm

import java.util.Date

class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) {
    private val conditions = mutableListOf<(E) -> Boolean>()
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING

    fun equalTo(fieldName: String, value: Any?) = where(fieldName) { it == value }

    /**
     * `*` stands for any run of characters and `?` for one character; the whole value must match.
     */
    fun like(fieldName: String, pattern: String): RealmQuery<E> {
        val regex = Regex(pattern.split("*").joinToString(".*") { part ->
            part.split("?").joinToString(".") { Regex.escape(it) }
        })
        return where(fieldName) { it is String && regex.matches(it) }
    }

    fun `in`(fieldName: String, values: Array<out Any?>) = where(fieldName) { it in values }

    fun greaterThanOrEqualTo(fieldName: String, value: Date) = where(fieldName) { it is Date && it >= value }

    fun sort(fieldName: String, sortOrder: Sort) = apply {
        sortField = fieldName
        this.sortOrder = sortOrder
    }

    fun findAll(): RealmResults<E> {
        @Suppress("UNCHECKED_CAST")
        var rows = (realm.table(clazz) as List<E>).filter { row -> conditions.all { it(row) } }
        sortField?.let { fieldName ->
            val field = Realm.field(clazz, fieldName)
            val comparator = compareBy<E> { field.get(it) as Comparable<*>? }
            rows = rows.sortedWith(if (sortOrder == Sort.ASCENDING) comparator else comparator.reversed())
        }
        return RealmResults(realm, rows)
    }

    fun findFirst(): E? = findAll().firstOrNull()

    private fun where(fieldName: String, test: (Any?) -> Boolean) = apply {
        val field = Realm.field(clazz, fieldName)
        conditions.add { test(field.get(it)) }
    }
}
