/*
 * Holds app-wide enums for list kinds, karaoke model and song types, plus bundle and intent key
 * names, debug and release spot ids and API keys, and one date check.
 */
package net.dallavia.utabakoplus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class AppDefine {

    enum class ListType {
        TOUHOU_SONG_KANA_INDEX,
        TOUHOU_SONG_KANA,
        TOUHOU_SONG_SINGER,
        TOUHOU_SONG_ORIGINAL,
        TOUHOU_SONG_SEARCH,
        TOUHOU_SINGER_CIRCLE,
        TOUHOU_CIRCLE_KANA,
        TOUHOU_ORIGINAL_GAME,
        TOUHOU_ORIGINAL_SONG,
        USER_LIST,
        USER_SONG
    }

    enum class ModelType {
        JOYSOUND,
        DAM
    }

    enum class SongType {
        TOUHOU
    }

    companion object {
        const val INTENT_KEY_LIST_DATA = "intent_list_data"

        const val BUNDLE_KEY_LIST_TYPE = "bundle_list_type"
        const val BUNDLE_KEY_LIST_DATA = "bundle_list_data"
        const val BUNDLE_KEY_SINGER_ID = "bundle_singer_id"
        const val BUNDLE_KEY_CIRCLE_ID = "bundle_circle_id"

        const val MASTERDATA_VERSION = 20200307L
        const val DEBUG_SPOT_ID = 3174
        const val RELEASE_SPOT_ID = 947119

        const val DEBUG_API_KEY = "YOUR_DEBUG_API_KEY"
        const val RELEASE_API_KEY = "YOUR_RELEASE_API_KEY"

        /**
         * Builds 2100-01-01 at midnight GMT and returns true only if checkDate is exactly that
         * instant, since Date equality compares milliseconds; for example, 2100-01-01 00:00:00.001
         * GMT gives false.
         */
        fun isExpire(checkDate: Date): Boolean {
            val expireDateFormat = SimpleDateFormat("yyyy-MM-dd")
            expireDateFormat.timeZone = TimeZone.getTimeZone("GMT")
            val expireDate = expireDateFormat.parse("2100-01-01")
            return expireDate == checkDate
        }
    }
}
