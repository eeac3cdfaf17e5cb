/*
 * Data class pairing an original game's id and name as a ListData item.
 */
package net.dallavia.utabakoplus

data class OriginalGameListData(val originalGameId: Int = 0, val originalGameName: String = ""): ListData()
