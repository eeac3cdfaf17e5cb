/*
 * Stand-in for Realm's RealmConfiguration (io.realm), see Realm.kt: which file a realm lives in,
 * the schema version it must have, and the asset that fills it when there is no file yet.
 */
package io.realm

class RealmConfiguration private constructor(
    val name: String,
    val schemaVersion: Long,
    val deleteRealmIfMigrationNeeded: Boolean,
    val assetFile: String?
) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var deleteRealmIfMigrationNeeded = false
        private var assetFile: String? = null

        fun name(name: String) = apply { this.name = name }

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun deleteRealmIfMigrationNeeded() = apply { deleteRealmIfMigrationNeeded = true }

        fun assetFile(assetFile: String) = apply { this.assetFile = assetFile }

        fun build() = RealmConfiguration(name, schemaVersion, deleteRealmIfMigrationNeeded, assetFile)
    }
}
