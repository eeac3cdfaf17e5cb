/*
 * Implements the list mode for the user's own named lists, which are stored as UserListData rows
 * in the app's user Realm database. setFragment shows a UserListFragment for this mode, getList
 * reads the lists sorted by name, and tapping a list opens the USER_SONG mode with that list's
 * data. A long press offers edit or delete, and the FAB adds a list; both edit and add go through
 * showUserListNameDialog. Each write opens the shared database, commits and closes it, then tells
 * every fragment that implements OnListUpdateListener to reload.
 */
package net.dallavia.utabakoplus

import android.app.AlertDialog
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.EditText
import io.realm.Sort
import java.util.UUID

class UserListMode : IListMode {
    override fun getListType(): AppDefine.ListType {
        return AppDefine.ListType.USER_LIST
    }

    /**
     * Clears the whole back stack before replacing the main container, so this list becomes the
     * root screen and Back does not return to earlier screens. A null data argument is stored as
     * an empty ListData, because the fragment casts the argument without a null check.
     */
    override fun setFragment(activity: FragmentActivity, data: ListData?) {
        val fragment = UserListFragment()
        fragment.arguments = Bundle()
        fragment.arguments!!.putSerializable(AppDefine.BUNDLE_KEY_LIST_TYPE, getListType())
        fragment.arguments!!.putSerializable(AppDefine.BUNDLE_KEY_LIST_DATA, data ?: ListData())
        val manager = activity.supportFragmentManager
        manager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = manager?.beginTransaction()
        transaction?.replace(R.id.main_container, fragment)
        transaction?.commit()

        if (activity is AppCompatActivity) {
            val actionBar = activity.supportActionBar
            actionBar?.setTitle(getTitle(activity, data))
        }

        // This mode always returns a listener, so here the FAB is always shown and opens the add
        // dialog.
        val fabClickListener = getFabClickListener(activity)
        val fab = activity.findViewById<FloatingActionButton>(R.id.fab)
        if (fabClickListener == null) {
            fab.visibility = View.INVISIBLE
        } else {
            fab.visibility = View.VISIBLE
            fab.setOnClickListener(fabClickListener)
        }
    }

    /**
     * The same title is returned whatever data is passed.
     */
    override fun getTitle(activity: FragmentActivity, data: ListData?): String {
        return activity.getString(R.string.title_user_list)
    }

    override fun getFabClickListener(activity: FragmentActivity, data: ListData?): View.OnClickListener? {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                this@UserListMode.showUserListNameDialog(activity)
            }
        }
    }

    override fun getListClickListener(activity: FragmentActivity): ListFragment.OnListClickListener? {
        return object : ListFragment.OnListClickListener {
            override fun onListClick(position: Int, listType: AppDefine.ListType, data: ListData) {
                // Only TitleListData rows open anything; the tapped row's data, holding its list
                // id and name, is passed to the USER_SONG mode as its fragment data.
                if (data is TitleListData) {
                    val list = MainActivity.getListMode(AppDefine.ListType.USER_SONG)
                    list.setFragment(activity, data)
                }
            }
        }
    }

    override fun getListLongClickListener(activity: FragmentActivity): ListFragment.OnListLongClickListener? {
        return object : ListFragment.OnListLongClickListener {
            override fun onListLongClick(position: Int, listType: AppDefine.ListType, data: ListData) {
                if (data !is TitleListData) {
                    return
                }

                // Item indices match the when branches below: 0 edits and 1 deletes, while 2 has
                // no branch, so choosing it just closes the dialog.
                val items = arrayOf(
                        activity.getString(R.string.button_edit),
                        activity.getString(R.string.button_delete),
                        activity.getString(R.string.button_no)
                )
                AlertDialog.Builder(activity)
                        .setTitle(data.listName)
                        .setItems(items) { dialog, which ->
                            when (which) {
                                0 -> // edit
                                    this@UserListMode.showUserListNameDialog(activity, data, data.listId)

                                1 -> { // delete
                                    AlertDialog.Builder(activity)
                                            .setTitle(String.format(activity.getString(R.string.title_delete_confirm), data.listName))
                                            .setPositiveButton(activity.getString(R.string.button_yes), {
                                                dialog, which ->
                                                val database = MyApplication.userDatabase
                                                // Deletes every UserListData row with this id inside
                                                // one transaction, then closes the database before
                                                // the open fragments are told to refresh.
                                                database.beginTransaction()
                                                val listQuery = database.where(UserListData::class.java)
                                                listQuery.equalTo("user_list_id", data.listId).findAll().deleteAllFromRealm()
                                                database.commitTransaction()
                                                database.close()

                                                // update list
                                                for (fragment in activity.supportFragmentManager.fragments) {
                                                    (fragment as? SearchConfigUtility.OnListUpdateListener)?.onListUpdated()
                                                }
                                            })
                                            .setNegativeButton(activity.getString(R.string.button_no), {
                                                dialog, which ->
                                            })
                                            .show()
                                }
                            }
                        }.show()
            }
        }
    }

    /**
     * No touch helper is returned, so the fragment attaches none and user list rows cannot be
     * swiped or dragged.
     */
    override fun getListItemTouchHelper(activity: FragmentActivity, listView: RecyclerView?): ItemTouchHelper? {
        return null
    }

    override fun getList(activity: FragmentActivity, data: ListData?): List<ListData> {
        var list: MutableList<ListData> = mutableListOf()

        val database = MyApplication.userDatabase
        val listQuery = database.where(UserListData::class.java)
        val listRes = listQuery.sort("user_list_name", Sort.ASCENDING).findAll()
        // Each row's id and name are copied into a plain TitleListData before the database is
        // closed, so the returned list stays readable after close; an empty table gives an empty
        // list.
        for (row in listRes) {
            list.add(TitleListData(row.user_list_id, row.user_list_name))
        }
        database.close()

        return list
    }

    /**
     * With no arguments this adds a list; the edit path passes the existing list and its id, so
     * the text starts out as the current name and the save reuses that id. The dialog title is the
     * same in both cases.
     */
    fun showUserListNameDialog(activity: FragmentActivity, data: TitleListData? = null, uuid: String? = null) {
        val editText = EditText(activity)
        editText.setSingleLine(true)
        editText.setText(data?.listName ?: "")

        AlertDialog.Builder(activity)
                .setTitle(R.string.title_add_user_list)
                .setView(editText)
                .setPositiveButton(activity.getString(R.string.button_yes), {

                    dialog, which ->
                    if (editText.text.isNotEmpty()) {
                        // create unique id
                        val database = MyApplication.userDatabase
                        var newId = uuid ?: UUID.randomUUID().toString()
                        // Only a new list needs an id. Random UUIDs are drawn until one matches no
                        // stored user_list_id, so a clash cannot reuse an existing list's id.
                        if (uuid == null) {
                            while (true) {
                                val listQuery = database.where(UserListData::class.java)
                                val existingList = listQuery.equalTo("user_list_id", newId).findFirst()
                                if (existingList == null) {
                                    break
                                }
                                newId = UUID.randomUUID().toString()
                            }
                        }

                        database.beginTransaction()
                        val listRow = UserListData()
                        listRow.user_list_id = newId
                        listRow.user_list_name = editText.text.toString()
                        database.insertOrUpdate(listRow)
                        database.commitTransaction()
                        database.close()

                        // update list
                        for (fragment in activity.supportFragmentManager.fragments) {
                            (fragment as? SearchConfigUtility.OnListUpdateListener)?.onListUpdated()
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.button_no), {
                    dialog, which ->
                })
                .show()
    }
}
