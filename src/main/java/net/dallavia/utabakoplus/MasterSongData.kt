/*
 * Realm record of a song, unique by song_id, with names, a kana sort string, a singer_id value, a
 * type string and an integer flag.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MasterSongData : RealmObject() {
    @PrimaryKey
    var song_id: Int = 0 // 楽曲ID

    var song_name: String = "" // 楽曲名

    var song_name_kana: String = "" // 楽曲名読み仮名

    var kana_order: String = "" // 楽曲名並び順カナ

    var singer_id: Int = 0 // アーティストID

    var song_type: String = "" // 区分

    var flag: Int = 0 // フラグ
}
