package net.dallavia.utabakoplus

/**
 * 楽曲リストのデータ保持クラス
 * @param songId     int    楽曲ID
 * @param songName   String 楽曲名
 * @param singerName String 歌手名
 * @param circleName String サークル名
 */
data class SongListData(
        val songId: Int = 0,
        val songName: String = "",
        val singerName: String = "",
        val circleName: String = ""
) : ListData()
