package net.dallavia.utabakoplus

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserListData: RealmObject() {
    /**
     * Each list is identified by this string id; writes with the same id replace the list.
     */
    @PrimaryKey
    private var user_list_id: String = ""
    private var user_list_name: String = ""
    /**
     * This value is the list's sort position.
     */
    private var order: Int = 0

    fun getUser_list_id() = user_list_id

    fun setUser_list_id(value: String) {
        user_list_id = value
    }

    fun getUser_list_name() = user_list_name

    fun setUser_list_name(value: String) {
        user_list_name = value
    }

    fun getOrder() = order

    fun setOrder(value: Int) {
        order = value
    }
}
