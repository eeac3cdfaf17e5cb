/*
 * Realm record of an original game, unique by original_game_id, with a name and an order value.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MasterOriginalGameData : RealmObject() {
    @PrimaryKey
    var original_game_id: Int = 0 // 原作ゲームID

    var original_game_name: String = "" // 原作ゲーム名

    var order: Int = 0 // 並び順
}
