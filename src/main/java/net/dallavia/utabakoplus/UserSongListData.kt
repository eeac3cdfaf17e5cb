package net.dallavia.utabakoplus

/**
 * ユーザー設定楽曲一覧データクラス
 */
data class UserSongListData(
    val songId: String = "",
    val songName: String = "",
    val singerName: String = "",
    val circleName: String = ""
) : ListData()
