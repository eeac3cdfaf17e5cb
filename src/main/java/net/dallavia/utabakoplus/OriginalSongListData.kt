package net.dallavia.utabakoplus

/**
 * 原曲リストのデータ保持クラス
 * @param originalSongId int    原曲ID
 * @param originalSongName  String 原曲名
 * @param originalGameId int    原作ゲームID
 */
data class OriginalSongListData(val originalSongId : Int = 0,  //原曲ID
                                val originalSongName : String = "",  //原曲名
                                val originalGameId : Int = 0
) : ListData()
