package com.torvirex.taximan.string

/**
 * Texts shown for codes the server sends.
 */
object StringMaps {
    val orderStatuses = mapOf(
        3 to "Към клиента",
        4 to "На адреса",
        5 to "Клиентът е в колата",
        6 to "Приключена",
        7 to "Отказана",
        12 to "Нова поръчка"
    )
}
