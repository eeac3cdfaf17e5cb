/*
 * Stand-in for Realm's RealmObject (io.realm), see Realm.kt: the base class of the models, which
 * the stand-in reads and writes through their fields.
 */
package io.realm

abstract class RealmObject
