package net.dallavia.utabakoplus

/**
 * 楽曲タブの五十音リストのデータ保持クラス
 * @param indexName String  表示名
 * @param index     String  検索に使用する文字列
 */
data class SongIndexListData(
        val indexName: String = "",
        val index: String = ""
) : ListData()
