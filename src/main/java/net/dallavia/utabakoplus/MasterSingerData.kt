/*
 * Realm record of a singer, unique by singer_id, with a name, its kana reading and a circle_id
 * value.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MasterSingerData : RealmObject() {
    @PrimaryKey
    var singer_id: Int = 0 // アーティストID

    var singer_name: String = "" // アーティスト名

    var singer_name_kana: String = "" // アーティスト名読み仮名

    var circle_id: Int = 0 // サークルID
}
