/*
 * A LinkedList of database Order rows whose overrides only delegate to LinkedList, so lookups and
 * removals behave exactly as there, using Order's equals.
 */
package com.torvirex.taximan.oldplot

import com.torvirex.taximan.db.data.models.Order

import java.util.LinkedList

class OrderQueue : LinkedList<com.torvirex.taximan.db.data.models.Order>() {
    override operator fun contains(element: Order): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(element: Order): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: Order): Int {
        return super.lastIndexOf(element)
    }

    /**
     * Removes the first equal element, while removeAt removes by position.
     */
    override fun remove(element: Order): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): Order {
        return super.removeAt(index)
    }
}
