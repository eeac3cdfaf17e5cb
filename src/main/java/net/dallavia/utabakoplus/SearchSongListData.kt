package net.dallavia.utabakoplus

/**
 * 楽曲検索のリストデータ保持クラス
 * @param keyword        String キーワード
 */
data class SearchSongListData(val keyword : String = "") : ListData()
