/*
 * Routes each incoming JSON message to a handler chosen by its "MessageId" field and completes any
 * pending sync request that the message answers. getHandler picks a subclass for "Plot",
 * "UpdateLocation" or "RegionsOverview", and falls back to this base class for any other id. Every
 * handler, the fallback included, runs the init block on construction, which queues a scan of the
 * shared sync queue on a background executor. The caller then invokes dispatchMessage. The
 * companion plotIds set is shared state that the plot handler rebuilds on each message.
 */
package com.torvirex.taximan.controller

import com.torvirex.taximan.Application
import org.json.JSONException
import org.json.JSONObject
import java.util.HashSet

/**
 * Base handler and fallback for unknown message ids; dispatchMessage returns false here.
 */
open class MessageHandler(val m: JSONObject) {

    open fun dispatchMessage(): Boolean {
        return false
    }

    companion object {
        /**
         * Remote ids from the latest plot message, replaced on each one and used as the lock for
         * plot processing.
         */
        val plotIds: HashSet<Long> = HashSet()

        fun getHandler(msg: JSONObject, d: Application.SyncRqData): MessageHandler {
            // getString throws JSONException when "MessageId" is absent, so a message without it
            // gets no handler at all.
            val msgId = "" + msg.getString("MessageId")

            when (msgId) {
                "Plot" -> {
                    return PlotMessageHandler(msg)
                }

                "UpdateLocation" -> {
                    return UpdateLocationMessageHandler(msg, d)
                }

                "RegionsOverview" -> {
                    return RegionsOverviewMessageHandler(msg)
                }
            }

            // Unknown ids still get a handler, so the sync-queue completion in init runs for them
            // too.
            return MessageHandler(msg)
        }
    }

    init {
        // remove from sync queue
        if (m.has("_X_Rq_Id")) {
            Application.getInstance().stpExecutor.execute {
                val sq = Application.getInstance().syncQueue!!
                synchronized(sq) {
                    val it: MutableIterator<*> = sq.iterator()
                    while (it.hasNext()) {
                        val item = it.next() as Application.SyncQueueItem
                        // If "_X_Rq_Id" cannot be read as a long, rqid stays -1 and matches only
                        // items whose rqId is -1.
                        var rqid = -1L
                        try {
                            rqid = m.getLong("_X_Rq_Id")
                        } catch (e: JSONException) {
                            // ignoring error.
                        }
                        // Every queued item with the same id is emitted to, completed and removed,
                        // not just the first one.
                        if (item != null && item.rqId != null && item.rqId == rqid) {
                            item.emitter.onNext(m)
                            item.emitter.onComplete()
                            it.remove()
                        }
                    }
                }
            }

        }
    }
}
