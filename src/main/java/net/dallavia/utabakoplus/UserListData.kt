/*
 * Stores a Realm user list with a string primary key, a name and an integer order.
 */
package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserListData: RealmObject() {
    @PrimaryKey
    var user_list_id: String = ""
    var user_list_name: String = ""
    var order: Int = 0
}
