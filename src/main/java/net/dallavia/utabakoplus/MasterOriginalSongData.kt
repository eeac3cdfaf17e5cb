/*
 * Realm record of an original song, unique by original_song_id, with an original_game_id value, a
 * name and an order value.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MasterOriginalSongData : RealmObject() {
    var original_game_id: Int = 0

    @PrimaryKey
    var original_song_id: Int = 0

    var original_song_name: String = ""

    var order: Int = 0
}
