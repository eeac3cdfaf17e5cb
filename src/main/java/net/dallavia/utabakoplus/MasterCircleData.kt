/*
 * Realm record for a circle, unique by circle_id, with a name and its kana reading.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MasterCircleData : RealmObject() {
    @PrimaryKey
    var circle_id: Int = 0 // サークルID

    var circle_name: String = "" // サークル名

    var circle_name_kana: String = "" // サークル名読み仮名
}
