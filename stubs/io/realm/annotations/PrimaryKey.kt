/*
 * Stand-in for Realm's PrimaryKey (io.realm.annotations), see Realm.kt: marks the field whose value
 * insertOrUpdate uses to find the row to replace.
 */
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
