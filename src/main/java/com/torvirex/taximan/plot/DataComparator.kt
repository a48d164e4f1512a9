package com.torvirex.taximan.plot

import com.torvirex.taximan.pojo.Order

object DataComparator {
    /** Newest first; added_on is "yyyy-MM-dd HH:mm:ss", so it sorts as text. */
    val BY_ADDED_ON_REV = Comparator<Order> { a, b -> compareValues(b.addedOn, a.addedOn) }
}
