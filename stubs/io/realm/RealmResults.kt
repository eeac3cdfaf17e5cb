/*
 * Stand-in for Realm's RealmResults (io.realm), see Realm.kt: the rows a query found, as a list of
 * the realm's own objects.
 */
package io.realm

class RealmResults<E : RealmObject> internal constructor(
    private val realm: Realm,
    rows: List<E>
) : ArrayList<E>(rows) {
    fun deleteAllFromRealm() {
        realm.delete(this)
        clear()
    }
}
