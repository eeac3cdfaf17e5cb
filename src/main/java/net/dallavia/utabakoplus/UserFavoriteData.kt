/*
 * Stores a Realm favorite flag per song, keyed by song_id, one row each.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserFavoriteData: RealmObject() {
    @PrimaryKey
    var song_id: Int = 0
    var is_favorite: Boolean = false
}
