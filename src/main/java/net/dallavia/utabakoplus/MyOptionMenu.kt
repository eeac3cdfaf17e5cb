/*
 * Sets the checked state of option menu items to match the saved search settings read through
 * SearchConfigUtility. Each call to update marks the favorite filter, then checks the JOYSOUND or
 * DAM item according to the stored model type and clears the other.
 */
package net.dallavia.utabakoplus

import android.content.Context
import android.view.Menu

class MyOptionMenu(private val context: Context, private val menu: Menu) {
    fun update() {
        // お気に入りのON/OFFを表示させる
        val menuItemFilterFavorite = menu.findItem(R.id.option_filter_favorite)
        menuItemFilterFavorite.isChecked =
                SearchConfigUtility.readIsFavorite(context)

        // Joysound/DAMの切り替え表示
        val menuItemModelJOYSOUND = menu.findItem(R.id.option_model_joysound)
        menuItemModelJOYSOUND.isChecked =
                SearchConfigUtility.readModelType(context) == AppDefine.ModelType.JOYSOUND

        val menuItemModelDAM = menu.findItem(R.id.option_model_dam)
        menuItemModelDAM.isChecked =
                SearchConfigUtility.readModelType(context) == AppDefine.ModelType.DAM
    }
}
