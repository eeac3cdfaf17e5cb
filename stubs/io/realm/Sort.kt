/*
 * Stand-in for Realm's Sort (io.realm), see Realm.kt: the order that RealmQuery.sort gives.
 */
package io.realm

enum class Sort {
    ASCENDING,
    DESCENDING
}
