package net.dallavia.utabakoplus

/**
 * 歌手リストのデータ保持クラス
 * @param singerId int    歌手ID
 * @param singerName String  歌手名
 * @param circleId int サークルID
 */
data class SingerListData(val singerId : Int = 0,  //歌手ID
                          val singerName : String = "",  //歌手名
                          val circleId : Int = 0
) : ListData() {
    /**
     * A singerId of 0, the default, stands for "all singers" rather than a real singer.
     */
    fun isAllSinger(): Boolean {
        return singerId == 0
    }
}
