/*
 * Subscribes the device to a Firebase Cloud Messaging topic, retrying failed attempts with
 * exponential backoff and reporting the outcome on the main thread. subscribeToTopicWithBackoff
 * runs a loop on the shared pool that issues one subscribeToTopic attempt at a time. The task's
 * listeners pass their work back to the pool, where the first listener to run either stops the
 * loop on success or sleeps for the next backoff interval before another attempt is allowed.
 * onSuccess is posted once a task succeeds, and onFailure is posted once the backoff returns STOP.
 */
package com.torvirex.taximan.fcm

import android.os.Handler
import android.os.Looper
import com.google.api.client.util.BackOff
import com.google.api.client.util.ExponentialBackOff
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class FCMHelper {
    companion object {
        /**
         * A thread per waiting task, so a retry loop never holds the thread its listeners need.
         */
        val ex = java.util.concurrent.Executors.newCachedThreadPool()
        /**
         * When ba is null, a backoff with the library's default settings is built; a backoff the
         * caller passes in is advanced in place, so its elapsed time and interval carry over into
         * later uses.
         */
        fun subscribeToTopicWithBackoff(topic: String, result: Result, ba: ExponentialBackOff? = null) : Future {
            // Atomic, as the listeners set them on other threads.
            val keepRetrying = AtomicBoolean(true)
            val gaveUp = AtomicBoolean(false)
            val f = Future()
            // Result callbacks are posted here, so they run on the UI thread whichever pool thread
            // settles the attempt.
            val mainHandler = Handler(Looper.getMainLooper())
            val backoff: ExponentialBackOff = ba ?: ExponentialBackOff.Builder().build()
            ex.execute {
                val attemptInFlight = AtomicBoolean(false)
                // The loop ends only when a listener clears keepRetrying, either on success or
                // when the backoff returns STOP.
                while(keepRetrying.get()) {
                    // attemptInFlight stays set until the winning listener has finished sleeping,
                    // so the next subscribe call starts only after the backoff delay.
                    if (attemptInFlight.get())
                        continue
                    attemptInFlight.set(true)
                    // A failure or cancel reaches the complete listener and its own one; only the
                    // first of them to run advances the backoff.
                    val handled = AtomicBoolean(false)
                    FirebaseMessaging.getInstance().subscribeToTopic(topic)
                        .addOnCompleteListener {
                            // Handed back to the pool so that the sleep below does not block the
                            // thread that delivers Task listeners.
                            ex.execute run@ {
                                if (!handled.compareAndSet(false, true)) return@run
                                if (it.isSuccessful) {
                                    keepRetrying.set(false)
                                    mainHandler.post {
                                        result.onSuccess()
                                    }
                                }
                                else {
                                    // With default settings (500 ms initial interval, 0.5
                                    // randomization, 1.5 multiplier), the first wait falls between
                                    // 250 and 750 ms, and the next is centred on 750 ms.
                                    val m = backoff.nextBackOffMillis()

                                    // STOP comes once the maximum elapsed time has passed; gaveUp
                                    // is set before keepRetrying is cleared, so a loop that sees
                                    // false then reads gaveUp as true.
                                    if (m == BackOff.STOP) {
                                        gaveUp.set(true)
                                        keepRetrying.set(false)
                                    }
                                    else
                                        Thread.sleep(m)
                                }

                                // Cleared last, after any sleep, which releases the loop to issue
                                // the next attempt.
                                attemptInFlight.set(false)
                            }
                        }
                        .addOnFailureListener {
                            // Does the same backoff step as the complete listener's failure
                            // branch, and only if it wins the handled flag.
                            ex.execute run@ {
                                if (!handled.compareAndSet(false, true)) return@run
                                val m = backoff.nextBackOffMillis()

                                if (m == BackOff.STOP) {
                                    gaveUp.set(true)
                                    keepRetrying.set(false)
                                }
                                else
                                    Thread.sleep(m)

                                attemptInFlight.set(false)
                            }
                        }
                        .addOnCanceledListener {
                            ex.execute run@ {
                                if (!handled.compareAndSet(false, true)) return@run
                                val m = backoff.nextBackOffMillis()

                                if (m == BackOff.STOP) {
                                    gaveUp.set(true)
                                    keepRetrying.set(false)
                                }
                                else
                                    Thread.sleep(m)

                                attemptInFlight.set(false)
                            }
                        }
                }
                // Only reached with gaveUp set when backoff ran out; the success path already posted
                // onSuccess.
                if (gaveUp.get()) {
                    mainHandler.post {
                        result.onFailure()
                    }
                }
            }
            return f
        }
    }

    /**
     * Both methods have empty default bodies, so an implementer overrides only the outcome it
     * needs.
     */
    interface Result {
        fun onSuccess() { }
        fun onFailure() { }
    }

    class Future : java.util.concurrent.Future<Boolean> {
        private var result: Boolean = false
        override fun isDone(): Boolean {
            TODO("not implemented")
        }

        override fun get(): Boolean {
            TODO("not implemented")
        }

        override fun get(timeout: Long, unit: TimeUnit?): Boolean {
            TODO("not implemented")
        }

        override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
            TODO("not implemented")
        }

        override fun isCancelled(): Boolean {
            TODO("not implemented")
        }
    }
}
