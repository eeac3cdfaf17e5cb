package net.dallavia.utabakoplus

/**
 * ユーザー設定楽曲一覧データクラス
 */
data class UserSongListData(
    override val songId: String = "",
    override val songName: String = "",
    override val singerName: String = "",
    override val circleName: String = ""
) : ListData()
