package net.dallavia.utabakoplus

import io.realm.RealmObject

/**
 * Links a song to the original song it arranges; no primary key, so a song may arrange several
 * original songs and an original song may have several arrangements.
 */
open class MasterArrangeData : RealmObject() {
    var song_id: Int = 0 // 楽曲ID

    var original_song_id: Int = 0 // 原曲ID
}
