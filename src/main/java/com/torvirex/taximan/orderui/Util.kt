/*
 * Offers static helpers that install an APK file through a PackageInstaller session, format dates
 * in a fixed time zone, and find a view by id by polling with growing delays. Each polling helper
 * checks for the view right away on the calling thread. Any retries are posted to the main looper.
 * When the view turns up, the returned future completes. Two of the polling variants also report
 * through the callback interfaces. FutureCombiner waits for a set of futures on background tasks,
 * then hands the values in order, plus any exception, to a callback on the main thread.
 */
package com.torvirex.taximan.orderui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.io.FileInputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java9.util.concurrent.CompletableFuture

class Util {
    companion object {
        private const val PACKAGE_INSTALLED_ACTION = "com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED"
        private fun addApkToInstallSession(filePath: String, session: PackageInstaller.Session) {
            // The length -1 means the size is unknown up front. The whole file is streamed into
            // the session under the name "package".
            session.openWrite("package", 0, -1).use { packageInSession ->
                FileInputStream(filePath).use { `is` ->
                    val buffer = ByteArray(16384)
                    var n: Int
                    // read returns -1 at end of file, which ends the loop, and each chunk is
                    // written using only its n bytes, so a short final read copies no stale buffer
                    // data.
                    while (`is`.read(buffer).also { n = it } >= 0) {
                        packageInSession.write(buffer, 0, n)
                    }
                }
            }
        }

        /**
         * Creates a full-install session, streams the file into it and commits with a status
         * IntentSender. Commit returns before the install finishes. A RuntimeException abandons
         * the session and is rethrown.
         */
        @Throws(IOException::class)
        fun InstallPackageAndroidQAndAbove(context: Context, filePath: String, packageName: String) {
            val pi = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL)

            val sessionId = pi.createSession(params)
            var session: PackageInstaller.Session? = null
            try {
                session = pi.openSession(sessionId)
                addApkToInstallSession(filePath, session)

                // Create an install status receiver.
                val intent = Intent(context, context.javaClass)
                intent.action = PACKAGE_INSTALLED_ACTION
                // The install result comes back to this activity class as an intent with
                // PACKAGE_INSTALLED_ACTION. FLAG_MUTABLE lets the installer add its status extras.
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                val statusReceiver = pendingIntent.intentSender

                // Commit the session (this actually installs it.)
                session.commit(statusReceiver)
            } catch (e: RuntimeException) {
                // session is still null if openSession itself threw, so the safe call skips
                // abandon in that case.
                session?.abandon()
                throw e
            }
        }

        fun test1() {

        }

        /**
         * A new formatter is built on each call, so no formatter instance is shared between
         * callers. The pattern gives day, full month name in the default locale, and 24-hour time,
         * as in "05 March 14:30".
         */
        fun formatDate(d: Date): String {
            val dfOut: DateFormat = SimpleDateFormat("dd MMMM HH:mm")
            dfOut.timeZone = TimeZone.getTimeZone("Europe/Sofia")

            return dfOut.format(d)
        }

        @Deprecated("Use FutureCombiner instead. It can be used for single-item finds. It does not work reliably if you are waiting for the last item, expecting all previous items to be defined in the view hierarchy.")
        fun <C : View, T : Fragment> findViewByIdWithPolling(
            fragment: T,
            id: Int,
            cb: SimpleResultCallback<in C, in T>,
            initialTimeout: Long = 200,
            pollCount: Int = 20,
            factor: Int = 2
        ): java.util.concurrent.Future<C> {
            // Retries are posted to the main looper, so every check after the first runs on the UI
            // thread.
            val h = Handler(Looper.getMainLooper())
            val f = CompletableFuture<C>()

            object: Runnable {
                var cnt = 0
                // The delay multiplies on each retry. With the defaults (200 ms, factor 2, 20
                // polls), the waits are 200, 400, 800 ms and so on. That adds up to 200 × (2^20 −
                // 1) ≈ 209.7 million ms before giving up.
                var delayFactor = factor
                var currentDelay: Long = initialTimeout

                override fun run() {
                    val v = fragment.view?.findViewById<C?>(id)
                    // The post-increment compares the old count. So with pollCount 20 there are 21
                    // checks in all: the immediate one plus 20 retries.
                    if(v == null && this.cnt++ < pollCount) {
                        h.postDelayed(this, currentDelay)
                        currentDelay *= this.delayFactor
                    } else {
                        if (v != null) {
                            f.complete(v)
                            cb.onResult(v, fragment)
                        } else {
                            // cnt only exceeds pollCount after the last allowed check has failed
                            // and incremented it once more. So onFinished fires exactly once, and
                            // the future is never completed in that case.
                            if(cnt > pollCount) {
                                cb.onFinished()
                            }
                        }
                    }
                }
            }.run()

            return f
        }

        /**
         * Polls like the callback variant above. If the view never appears, the returned future is
         * never completed, and a get() without a timeout waits indefinitely.
         */
        fun <C : View> findViewByIdWithPolling(
            fragment: Fragment,
            id: Int,
            initialTimeout: Long = 200,
            pollCount: Int = 20,
            factor: Int = 2
        ): java.util.concurrent.Future<C> {
            val h = Handler(Looper.getMainLooper())
            val f = CompletableFuture<C>()

            // Retries with a growing delay until the view appears or the polls run out
            object: Runnable {
                var cnt = 0
                var delayFactor = factor
                var currentDelay: Long = initialTimeout

                override fun run() {
                    val v = fragment.view?.findViewById<C?>(id)
                    if(v == null && this.cnt++ < pollCount) {
                        h.postDelayed(this, currentDelay)
                        currentDelay *= this.delayFactor
                    } else if (v != null) {
                        f.complete(v)
                    }
                }
            }.run()

            return f
        }

        /**
         * Looks the id up in the activity's whole window rather than in one fragment's view.
         */
        fun <C : View> findViewByIdWithPolling(
            activity: FragmentActivity,
            id: Int,
            initialTimeout: Long = 200,
            pollCount: Int = 20,
            factor: Int = 2
        ): java.util.concurrent.Future<C> {
            val h = Handler(Looper.getMainLooper())
            val f = CompletableFuture<C>()

            // Retries with a growing delay until the view appears or the polls run out
            object: Runnable {
                var cnt = 0
                var delayFactor = factor
                var currentDelay: Long = initialTimeout

                override fun run() {
                    val v = activity.findViewById<C?>(id)
                    if(v == null && this.cnt++ < pollCount) {
                        h.postDelayed(this, currentDelay)
                        currentDelay *= this.delayFactor
                    } else if (v != null) {
                        f.complete(v)
                    }
                }
            }.run()

            return f
        }

        /**
         * Activity counterpart of the fragment callback variant. onResult is called after the
         * future completes, and onFinished is called once after the final failed check.
         */
        fun <C : View, T : FragmentActivity> findViewByIdWithPolling(
            ctx: T,
            id: Int,
            cb: SimpleResultCallbackActivity<in C, in T>,
            initialTimeout: Long = 200,
            pollCount: Int = 20,
            factor: Int = 2
        ): java.util.concurrent.Future<C> {
            val h = Handler(Looper.getMainLooper())
            val f = CompletableFuture<C>()

            object: Runnable {
                var cnt = 0
                var currentDelay: Long = initialTimeout
                var delayFactor = factor

                override fun run() {
                    var v = ctx.findViewById<C?>(id)
                    if(v == null && this.cnt++ < pollCount) {
                        h.postDelayed(this, currentDelay)
                        currentDelay *= this.delayFactor
                    } else {
                        if (v != null) {
                            f.complete(v)
                            cb.onResult(v, ctx)
                        } else {
                            if(cnt > pollCount) {
                                cb.onFinished()
                            }
                        }
                    }
                }
            }.run()

            return f
        }
    }

    /**
     * onFinished has an empty default here, so fragment callers may ignore exhaustion. The
     * activity interface below has no default, so its callers must implement it.
     */
    interface SimpleResultCallback<T : View, C : Fragment> {
        fun onResult(v: T, f: C)
        fun onFinished() {}
    }

    interface SimpleResultCallbackActivity<T : View, C : FragmentActivity?> {
        fun onResult(v: T, c: C)
        fun onFinished()
    }

    /**
     * All futures must be passed at construction. The latch is sized to their count, and
     * whenAllComplete waits for each one to finish.
     */
    class FutureCombiner<T>(vararg futures: Future<T>) {
        private val futures = futures.toList()
        private val countDownLatch = CountDownLatch(futures.size)
        private val results = ArrayList<T>(futures.size);
        /**
         * Synchronized because each future's task writes its own index from a separate async
         * thread.
         */
        private val itemsFound = Collections.synchronizedMap(HashMap<Int, T>(futures.size))
        /**
         * Written from several tasks without ordering, so when more than one future fails, any one
         * of their exceptions may be the one reported.
         */
        private var exception: Exception? = null

        public fun whenAllComplete(callback: (items: List<T>, exception: Exception?) -> Unit) {
            futures.forEachIndexed {index, future ->
                CompletableFuture.runAsync {
                    try {
                        // get() blocks a pool thread until this future finishes. The index is kept
                        // so that results can be put back in constructor order.
                        itemsFound[index] = future.get()
                    } catch (e: Exception) {
                        exception = e
                    } finally {
                        // Counting down in finally releases the latch even when get() throws.
                        // Without it, a failed future would block the waiting task forever.
                        countDownLatch.countDown()
                    }
                }
            }

            CompletableFuture.runAsync {
                // Blocks a background task, not the caller, until every future has either produced
                // a value or failed.
                countDownLatch.await()
                // A failed future has no entry and is left out; its exception goes to the callback.
                for (i in 0 until futures.size) {
                    // For futures A, B, C where B fails, results is [a, c]. Positions in the list
                    // no longer match the futures once any future has failed.
                    itemsFound[i]?.let { results.add(it) }
                }

                val mainHandler = Handler(Looper.getMainLooper())
                val myRunnable = Runnable {
                    callback(results, exception)
                }
                // Posting makes the callback run on the main thread, so it can touch views.
                mainHandler.post(myRunnable)
            }
        }
    }
}
