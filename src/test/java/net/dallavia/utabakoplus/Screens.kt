/*
 * Drives the app through its views the way a user would and reads the results back. Each action
 * ends with idle(), so work posted to the main looper, such as fragment transactions and list
 * reloads, finishes before the next assertion. Rows are found by any visible text they contain.
 * Most helpers expect the current screen's list to be song_list_view.
 */
package net.dallavia.utabakoplus

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import net.dallavia.kuriya.utabakoplus.ListAdapter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

// Drives the app's screens under Robolectric as a person would: taps, swipes, menus and dialogs.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * setup() takes the activity through create, start and resume and makes it visible, so its menu
 * and first list exist.
 */
fun startMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

/**
 * Gives the string "null" when there is no action bar or title, because toString is called on a
 * nullable value.
 */
fun title(activity: AppCompatActivity) = activity.supportActionBar?.title.toString()

fun listView(activity: Activity): RecyclerView = activity.findViewById(R.id.song_list_view)

/**
 * Only the rows the RecyclerView has laid out, not every item in its adapter.
 */
fun rows(activity: Activity): List<View> = listView(activity).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

fun texts(activity: Activity, id: Int) = rows(activity).map { it.findViewById<TextView>(id).text.toString() }

fun songs(activity: Activity) = texts(activity, R.id.song_name_text)

/**
 * Song rows hide the circle name, so it is read from each row's bound data.
 */
fun circles(activity: Activity) = listView(activity).let { list ->
    rows(activity).map { ((list.getChildViewHolder(it) as ListAdapter.ListViewHolder).itemData as SongListData).circleName }
}

/**
 * The first row whose visible texts include the exact string; first throws NoSuchElementException
 * when no row does.
 */
fun row(activity: Activity, text: String) = rows(activity).first { row -> findTexts(row).contains(text) }

fun tap(activity: Activity, text: String) {
    row(activity, text).performClick()
    idle()
}

fun longPress(activity: Activity, text: String) {
    row(activity, text).performLongClick()
    idle()
}

/**
 * Swipes the row through the ItemTouchHelper that the list attached.
 */
fun swipe(activity: Activity, text: String, direction: Int = ItemTouchHelper.LEFT) {
    val list = listView(activity)
    // single() fails when the list has no ItemTouchHelper or has more than one.
    val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
    // The mCallback field is read by reflection and its onSwiped is called directly, with no drag
    // gesture.
    val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    callback.onSwiped(list.getChildViewHolder(row(activity, text)), direction)
    idle()
}

fun navigate(activity: Activity, itemId: Int) {
    activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = itemId
    idle()
}

fun optionsMenu(activity: Activity): Menu = findViews(activity.window.decorView).filterIsInstance<Toolbar>().first().menu

fun chooseOption(activity: Activity, itemId: Int) {
    // Routes through the activity's onOptionsItemSelected, the same path as a tap on the menu
    // item.
    optionsMenu(activity).performIdentifierAction(itemId, 0)
    idle()
}

fun search(activity: Activity, keyword: String) {
    val item = optionsMenu(activity).findItem(R.id.option_search)
    // The action view is expanded before the query is set; passing true as the second argument of
    // setQuery fires onQueryTextSubmit.
    item.expandActionView()
    (item.actionView as SearchView).setQuery(keyword, true)
    idle()
}

fun <T : Activity> startNext(activity: Activity, clazz: Class<T>): T {
    // Reads the last intent the activity started and requires it to target clazz; otherwise it
    // throws IllegalArgumentException naming the component that was started.
    val intent = shadowOf(activity).nextStartedActivity
    require(intent.component?.className == clazz.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(clazz, intent).setup().get().also { idle() }
}

/**
 * The most recent AlertDialog; chooseItem, pressYes and enterListName all act on it.
 */
fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun chooseItem(index: Int) {
    shadowOf(latestDialog()).clickOnItem(index)
    idle()
}

fun pressYes() {
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/**
 * Answers the list name dialog that the FAB or "edit" opened.
 */
fun enterListName(name: String) {
    (shadowOf(latestDialog()).view as EditText).setText(name)
    // Setting the text alone saves nothing; the positive button sends the name.
    pressYes()
}

/**
 * Depth first, each parent before its children, with the start view included.
 */
fun findViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findViews(view.getChildAt(it)) } else emptyList()

/**
 * TextViews that are not VISIBLE are skipped, so row() never matches a hidden circle name.
 */
fun findTexts(view: View) = findViews(view).filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
