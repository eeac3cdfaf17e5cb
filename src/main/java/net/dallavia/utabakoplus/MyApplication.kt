/*
 * Initializes Realm when the app starts, so the database getters work only after onCreate has run.
 * Each read of userDatabase or masterDatabase builds a fresh configuration and returns a new Realm
 * instance, which the caller has to close. Both databases are deleted when a schema migration
 * would be needed. The master database is versioned by AppDefine.MASTERDATA_VERSION, and when it
 * opens empty it is replaced by the copy bundled as an asset.
 */
package net.dallavia.utabakoplus

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Realmの初期化を行う
        Realm.init(this)
    }

    companion object {
        val userDatabase: Realm get() {
            val config = RealmConfiguration.Builder()
                    .name("utabako_user.realm")
                    .deleteRealmIfMigrationNeeded()
                    .build()
            return Realm.getInstance(config)
        }

        fun getMasterDatabaseConfig(): RealmConfiguration.Builder {
            return RealmConfiguration.Builder()
                    .name("utabako_master.realm")
                    .schemaVersion(AppDefine.MASTERDATA_VERSION)
                    .deleteRealmIfMigrationNeeded()
        }

        val masterDatabase: Realm get() {
            val config = getMasterDatabaseConfig().build()
            var realm = Realm.getInstance(config)
            if (realm.isEmpty) {
                realm.close()
                // Realm copies the asset only when no file exists yet, so the empty file is
                // deleted before the asset configuration is opened.
                Realm.deleteRealm(getMasterDatabaseConfig().build())
                val assetConfig = RealmConfiguration.Builder()
                    .name("utabako_master.realm")
                    .assetFile("utabako_master.realm")
                    .schemaVersion(AppDefine.MASTERDATA_VERSION)
                realm = Realm.getInstance(assetConfig.build())
            }
            return realm
        }
    }
}
