package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserFavoriteData: RealmObject() {
    /**
     * song_id is the key, so each song has at most one favourite record.
     */
    @PrimaryKey
    private var song_id: Int = 0
    private var is_favorite: Boolean = false

    fun getSong_id() = song_id

    fun setSong_id(value: Int) {
        song_id = value
    }

    fun is_favorite() = is_favorite

    fun set_favorite(value: Boolean) {
        is_favorite = value
    }
}
