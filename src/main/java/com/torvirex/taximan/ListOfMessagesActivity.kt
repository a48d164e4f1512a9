package com.torvirex.taximan

import android.content.Context
import android.database.Cursor
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Only its list adapter is used: MessagesFragment.ViewModel can hold one.
 */
class ListOfMessagesActivity {

    /**
     * Shows the text and send time of each row of the message table.
     */
    class CursorAdapter(context: Context, cursor: Cursor) : android.widget.CursorAdapter(context, cursor, 0) {
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View =
                LayoutInflater.from(context).inflate(R.layout.item_message, parent, false)

        override fun bindView(v: View, context: Context, cursor: Cursor) {
            v.findViewById<TextView>(R.id.tvBody).text = Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("text")) ?: "")
            v.findViewById<TextView>(R.id.tvInfo).text = cursor.getString(cursor.getColumnIndexOrThrow("sent_on"))
        }
    }
}
