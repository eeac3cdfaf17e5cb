/*
 * Realm record holding one model type and song number per song id.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject

/**
 * ユーザー機種情報
 */
open class UserModelData : RealmObject() {
    // 各データ型の定義
    var user_song_id = ""
    var user_song_number = ""
    var user_model_type = ""
}
