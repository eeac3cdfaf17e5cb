/*
 * Stand-in for Realm's Realm class (io.realm). Realm's own library holds its native core built for
 * Android devices only and needs Realm's Gradle transformer, so it cannot run on the JVM under
 * Robolectric; this small replacement keeps only the members the app calls.
 *
 * A realm is a plain JSON file under the app's files folder, named by its configuration:
 *   {"schemaVersion": 20200307, "tables": {"<model class name>": [{"<field>": value, ...}, ...]}}
 * with a Date as epoch milliseconds. Every instance of one file shares the same rows, as Realm's
 * instances do: rows change in place, and commitTransaction writes them to the file.
 */
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date

class Realm private constructor(private val store: Store) {

    private class Store(
        val file: File,
        val schemaVersion: Long,
        val tables: MutableMap<String, MutableList<RealmObject>>
    )

    val isEmpty: Boolean
        get() = store.tables.values.all { it.isEmpty() }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(this, clazz)

    /**
     * Rows change at once, so a transaction only ends in commitTransaction, which saves them.
     */
    fun beginTransaction() {
    }

    fun commitTransaction() {
        val tables = JSONObject()
        store.tables.forEach { (name, rows) -> tables.put(name, JSONArray(rows.map(::toJson))) }
        store.file.writeText(JSONObject().put("schemaVersion", store.schemaVersion).put("tables", tables).toString(1))
    }

    /**
     * Instances share their file's rows and hold nothing else, so closing (even twice) frees nothing.
     */
    fun close() {
    }

    /**
     * A row of this realm stays where it is, with its changes. Any other object is copied in: it
     * replaces the row with the same primary key, or is added.
     */
    fun insertOrUpdate(realmObject: RealmObject) {
        val rows = table(realmObject.javaClass)
        if (rows.any { it === realmObject }) return
        val copy = fromJson(realmObject.javaClass, toJson(realmObject))
        val key = fields(realmObject.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        val index = if (key == null) -1 else rows.indexOfFirst { key.get(it) == key.get(realmObject) }
        if (index < 0) rows.add(copy) else rows[index] = copy
    }

    internal fun table(clazz: Class<*>): MutableList<RealmObject> = store.tables.getOrPut(clazz.name) { mutableListOf() }

    internal fun delete(rows: List<RealmObject>) {
        rows.forEach { row -> table(row.javaClass).removeAll { it === row } }
    }

    companion object {
        private lateinit var context: Context
        private val stores = mutableMapOf<String, Store>()

        fun init(context: Context) {
            this.context = context.applicationContext
            stores.clear()
        }

        /**
         * A file written with another schema version is deleted when the configuration allows it;
         * otherwise it cannot be opened.
         */
        fun getInstance(configuration: RealmConfiguration): Realm {
            val file = file(configuration)
            var store = stores[file.path] ?: load(file, configuration)
            if (store.schemaVersion != configuration.schemaVersion) {
                check(configuration.deleteRealmIfMigrationNeeded) { "${file.name} needs a migration" }
                deleteRealm(configuration)
                store = load(file, configuration)
            }
            stores[file.path] = store
            return Realm(store)
        }

        fun deleteRealm(configuration: RealmConfiguration): Boolean {
            val file = file(configuration)
            stores.remove(file.path)
            return file.delete()
        }

        internal fun field(clazz: Class<*>, name: String): Field =
            fields(clazz).firstOrNull { it.name == name } ?: throw IllegalArgumentException("${clazz.simpleName} has no field $name")

        private fun file(configuration: RealmConfiguration) = File(context.filesDir, configuration.name)

        /**
         * The asset file, when the configuration names one, is copied only when no file exists yet.
         */
        private fun load(file: File, configuration: RealmConfiguration): Store {
            val assetFile = configuration.assetFile
            if (!file.exists() && assetFile != null) {
                context.assets.open(assetFile).use { input -> file.outputStream().use { input.copyTo(it) } }
            }
            if (!file.exists()) return Store(file, configuration.schemaVersion, mutableMapOf())
            val json = JSONObject(file.readText())
            val tables = json.getJSONObject("tables")
            val rows = tables.keys().asSequence().associateWithTo(mutableMapOf()) { name ->
                val clazz = Class.forName(name, true, Realm::class.java.classLoader)
                val array = tables.getJSONArray(name)
                MutableList(array.length()) { fromJson(clazz, array.getJSONObject(it)) }
            }
            return Store(file, json.getLong("schemaVersion"), rows)
        }

        private fun fields(clazz: Class<*>): List<Field> = clazz.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }

        private fun toJson(row: RealmObject) = JSONObject().also { json ->
            fields(row.javaClass).forEach { field ->
                val value = field.get(row)
                json.put(field.name, if (value is Date) value.time else value)
            }
        }

        private fun fromJson(clazz: Class<*>, json: JSONObject): RealmObject {
            val row = clazz.getDeclaredConstructor().newInstance() as RealmObject
            fields(clazz).filter { json.has(it.name) }.forEach { field ->
                field.set(row, when (field.type) {
                    Int::class.java -> json.getInt(field.name)
                    Boolean::class.java -> json.getBoolean(field.name)
                    Date::class.java -> Date(json.getLong(field.name))
                    else -> json.getString(field.name)
                })
            }
            return row
        }
    }
}
