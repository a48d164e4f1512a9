package com.torvirex.taximan.orderui

import android.content.Context
import com.torvirex.taximan.Application
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.transport.dbsync.DbCommitTask2

/**
 * Sets the given attributes of the order on the commit task's copy. False when one is missing.
 */
open class OrderDesiredState(private val ord: Model<*>, private vararg val values: Pair<String, Any>) : DbCommitTask2.DesiredState() {
    override fun tryAttain(): Boolean {
        try {
            val o = task.ref(ord)
            values.forEach { o[it.first] = it.second }
            return true
        } catch (e: Model.NoSuchAttributeException) {
            e.printStackTrace()
        }
        return false
    }
}

/** At the address: the client is in the taxi. */
class TskDesiredState(ord: Model<*>) : OrderDesiredState(ord, "status" to 5)

/** Cancel from the address. */
class TskDesiredStateCancel(ord: Model<*>) : OrderDesiredState(ord, "status" to 7)

/** In request: arrived at the address. */
class ArrivedDesiredState(ord: Model<*>) : OrderDesiredState(ord, "status" to 4)

/** Cancel while driving to the client. */
class CancelDesiredState(ord: Model<*>) : OrderDesiredState(ord, "status" to 7)

/**
 * Commits the desired state of the order through /order/<remote_id>/statusv2, off the main thread.
 */
fun commitOrderState(ctx: Context, ord: Model<*>, state: DbCommitTask2.DesiredState) {
    Application.getInstance().stpExecutor.execute {
        DbCommitTask2(ctx, "/order/${ord.getLong("remote_id")}/statusv2", 2, 8, state).tryCommit()
    }
}
