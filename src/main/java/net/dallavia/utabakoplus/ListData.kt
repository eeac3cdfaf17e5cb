/*
 * Empty serializable base for all list rows, so any subtype can be put in and read back from a
 * Bundle.
 */
package net.dallavia.utabakoplus

import java.io.Serializable

open class ListData : Serializable
