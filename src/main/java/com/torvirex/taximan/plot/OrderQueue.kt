/*
 * A LinkedList of Order whose overrides each delegate directly to LinkedList, so it behaves
 * exactly like its parent, with lookups, removal and size typed to Order.
 */
package com.torvirex.taximan.plot

import com.torvirex.taximan.db.data.models.Order

import java.util.LinkedList

class OrderQueue : LinkedList<Order>() {
    override fun contains(element: Order): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: Order): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: Order): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: Order): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): Order {
        return super.removeAt(index)
    }

    override val size: Int
        get() = super.size
}
