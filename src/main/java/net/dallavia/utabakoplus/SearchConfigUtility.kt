/*
 * Saves two search conditions and reads them back: whether to show favorites only, and the model
 * type. Both live in one private SharedPreferences file. Every read and write reaches that file
 * through getSearchConfigPref, so later reads see what earlier writes stored.
 */
package net.dallavia.utabakoplus

import android.content.Context
import android.content.SharedPreferences

/**
 * 検索条件表示・設定処理
 */
class SearchConfigUtility {

    /**
     * 選択した条件に基づいてリストを更新通知するためのリスナー
     */
    interface OnListUpdateListener{
        fun onListUpdated()
    }

    companion object {
        //お気に入り条件
        val SEARCH_CONFIG_FAVORITE = "search_config_favorite"
        @Suppress("MemberVisibilityCanBePrivate")
        val SEARCH_CONFIG_SONGTYPE = "search_config_songtype"
        private val PREF_SEARCH_CONFIG = "pref_search_config"

        /**
         * お気に入り条件を読み込む
         * @param context コンテキスト
         */
        fun readIsFavorite(context: Context): Boolean {
            val pref = getSearchConfigPref(context)
            // Returns false when no favorite condition has been saved yet.
            return pref.getBoolean(SEARCH_CONFIG_FAVORITE, false)
        }

        /**
         * お気に入り条件を設定する
         * @param context コンテキスト
         * @param value お気に入りであるか
         */
        fun writeIsFavorite(context: Context, value: Boolean) {
            val pref = getSearchConfigPref(context)
            val editor = pref.edit()
            editor.putBoolean(SEARCH_CONFIG_FAVORITE, value)
            // commit writes synchronously, blocking the caller until the value is stored.
            editor.commit()
        }

        /**
         * 機種タイプ条件を読み込む
         * @param context コンテキスト
         */
        fun readModelType(context: Context): AppDefine.ModelType {
            val pref = getSearchConfigPref(context)
            // JOYSOUND is the default when nothing has been saved yet.
            val modelType = pref.getString(SEARCH_CONFIG_SONGTYPE, AppDefine.ModelType.JOYSOUND.toString())
            // The enum's name is turned back into its constant; valueOf throws
            // IllegalArgumentException for any string that is not a constant name.
            return AppDefine.ModelType.valueOf(modelType!!)
        }

        /**
         * 機種タイプ条件を設定する
         * @param context コンテキスト
         * @param value 機種タイプ
         */
        fun writeModelType(context: Context, value: AppDefine.ModelType) {
            val pref = getSearchConfigPref(context)
            val editor = pref.edit()
            // Stores the constant's name so that readModelType can parse it with valueOf.
            editor.putString(SEARCH_CONFIG_SONGTYPE, value.toString())
            editor.commit()
        }

        /**
         * 保存してある検索条件を保持するPreferenceを取得する
         * @param context コンテキスト
         * @return 検索条件のPreference
         */
        private fun getSearchConfigPref(context: Context): SharedPreferences {
            // MODE_PRIVATE makes the file readable only by this app.
            return context.getSharedPreferences(PREF_SEARCH_CONFIG, Context.MODE_PRIVATE)
        }

    }


}
