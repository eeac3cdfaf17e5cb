/*
 * Realm record for one user song; UserModelData rows point to it through the same user_song_id
 * value.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject

/**
 * ユーザー設定データ(楽曲情報)
 */

open class UserSongData : RealmObject() {
    // 各データ型の定義
    var user_song_id = ""
    var user_song_name = ""
    var user_list_id = ""
    var user_singer_name = ""
    var order = 0
    var is_favorite = false
}
