/*
 * Realm record of a song's selection numbers for one model type; with no primary key, several rows
 * may share a song_id.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject
import java.util.Date

open class MasterModelData : RealmObject() {
    var song_id: Int = 0 // 楽曲ID

    var model_type: String = "" // 機種区分

    var song_number: String = "" // 選曲番号

    var alter_song_number: String = "" // 代替選曲番号

    var expire_date: Date = Date() // 選曲番号切替日
}
