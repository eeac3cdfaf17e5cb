/*
 * Hosts the app's lists. The bottom navigation, the first start and a submitted search each take a
 * list mode from one shared map and let it show its screen, and only the search passes data along.
 * The options menu reads and writes the stored search conditions through SearchConfigUtility.
 * After each change, MyOptionMenu redraws the check marks, and every open fragment that listens
 * for list updates reloads, so the list on screen follows the new conditions without navigating.
 */
package net.dallavia.utabakoplus

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem

/**
 * The app's start: every list is a fragment in main_container beside the shared FAB; the bottom
 * navigation opens the four root lists, and the options menu holds the search and the search
 * conditions.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Kept from onCreateOptionsMenu so that an option change can redraw the check marks; while it
     * is null the redraw is skipped.
     */
    private var optionMenu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // ボトムナビゲーションでルートのリストを開く
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener { item ->
            val listType = when (item.itemId) {
                R.id.navigation_circle_kana -> AppDefine.ListType.TOUHOU_CIRCLE_KANA
                R.id.navigation_original_game -> AppDefine.ListType.TOUHOU_ORIGINAL_GAME
                // Any other item, such as navigation_song_kana that the tests select, falls to the
                // else branch and opens the kana index.
                R.id.navigation_user_list -> AppDefine.ListType.USER_LIST
                else -> AppDefine.ListType.TOUHOU_SONG_KANA_INDEX
            }
            getListMode(listType).setFragment(this, null)
            // Returning true lets the bar show the item as selected.
            true
        }

        // 最初は楽曲の五十音リストを開く
        if (savedInstanceState == null) {
            // Only on a fresh start; after a recreation the restored fragments already show a
            // list.
            getListMode(AppDefine.ListType.TOUHOU_SONG_KANA_INDEX).setFragment(this, null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        // 楽曲検索
        val searchView = menu.findItem(R.id.option_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The query travels as SearchSongListData, and TouhouListsTest checks that the
                // search list shows it as its title.
                getListMode(AppDefine.ListType.TOUHOU_SONG_SEARCH).setFragment(this@MainActivity, SearchSongListData(query))
                // Drops focus from the search field so that the keyboard hides once the results
                // open.
                searchView.clearFocus()
                return true
            }

            // Returning false leaves typing to the SearchView, so a search starts only on submit.
            override fun onQueryTextChange(newText: String): Boolean = false
        })

        optionMenu = menu
        // Sets the check marks from the stored conditions as soon as the menu exists.
        MyOptionMenu(this, menu).update()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The favorite filter toggles by writing the opposite of what is stored, so choosing
            // it twice restores it.
            R.id.option_filter_favorite -> SearchConfigUtility.writeIsFavorite(this, !SearchConfigUtility.readIsFavorite(this))
            // The model items set a value rather than toggle it, so choosing the current model
            // writes the same value again.
            R.id.option_model_joysound -> SearchConfigUtility.writeModelType(this, AppDefine.ModelType.JOYSOUND)
            R.id.option_model_dam -> SearchConfigUtility.writeModelType(this, AppDefine.ModelType.DAM)
            else -> return super.onOptionsItemSelected(item)
        }
        // Only handled items reach this point; a redraw is needed because the stored conditions
        // have just changed.
        optionMenu?.let { MyOptionMenu(this, it).update() }

        // 開いているリストを新しい検索条件で更新する
        for (fragment in supportFragmentManager.fragments) {
            (fragment as? SearchConfigUtility.OnListUpdateListener)?.onListUpdated()
        }
        // Handled items return true so that the event stops here.
        return true
    }

    companion object {
        /**
         * Built once, in the companion object, so a mode object outlives any single activity and
         * is reused after a recreation; getValue throws for a list type that is missing from the
         * map.
         */
        private val listModes = mapOf(
            AppDefine.ListType.TOUHOU_SONG_KANA_INDEX to TouhouSongKanaIndexListMode(),
            AppDefine.ListType.TOUHOU_SONG_KANA to TouhouSongKanaListMode(),
            AppDefine.ListType.TOUHOU_SONG_SINGER to TouhouSongSingerListMode(),
            AppDefine.ListType.TOUHOU_SONG_ORIGINAL to TouhouSongOriginalListMode(),
            AppDefine.ListType.TOUHOU_SONG_SEARCH to TouhouSongSearchListMode(),
            AppDefine.ListType.TOUHOU_SINGER_CIRCLE to TouhouSingerCircleListMode(),
            AppDefine.ListType.TOUHOU_CIRCLE_KANA to TouhouCircleKanaListMode(),
            AppDefine.ListType.TOUHOU_ORIGINAL_GAME to TouhouOriginalGameListMode(),
            AppDefine.ListType.TOUHOU_ORIGINAL_SONG to TouhouOriginalSongListMode(),
            AppDefine.ListType.USER_LIST to UserListMode(),
            AppDefine.ListType.USER_SONG to UserSongListMode()
        )

        /**
         * Each list type has one mode object, shared by every screen of that type.
         */
        fun getListMode(listType: AppDefine.ListType): IListMode = listModes.getValue(listType)
    }
}
