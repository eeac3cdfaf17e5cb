/*
 * Serializable list row for a circle; defaults allow building it with no arguments.
 */
package net.dallavia.utabakoplus

data class CircleListData(
    val circleId: Int = 0,
    val circleName: String = ""
) : ListData()
