package net.dallavia.utabakoplus

/**
 * ユーザリストのデータ保持クラス
 */
data class TitleListData(val listId: String = "", val listName: String = "") : ListData()
