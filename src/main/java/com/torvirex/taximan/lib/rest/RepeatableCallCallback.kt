/*
 * Retrofit callback that re-sends a failed request by enqueuing a clone of the call with this same
 * instance, so currentTry counts across all clones; after maxRetries repeats it calls onFail.
 */
package com.torvirex.taximan.lib.rest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.LinkedList

open class RepeatableCallCallback<T>(val maxRetries: Int, val onFail: () -> Unit) : Callback<T> {
    var currentTry = 0
    val previousCalls = LinkedList<Call<T>>()

    constructor() : this(1, {})

    override fun onResponse(call: Call<T>?, response: Response<T>?) {
        if (response == null || !response.isSuccessful) {
            if (call != null) {
                // Post-increment: with maxRetries 1, the first failure tests 0 < 1 and repeats,
                // and the second tests 1 < 1 and calls onFail.
                if (currentTry++ < maxRetries)
                    repeat(call)
                else
                    onFail()
            }
        }
    }

    override fun onFailure(call: Call<T>?, t: Throwable) {
        if (currentTry++ < maxRetries && call != null)
            repeat(call)
        else
            onFail()
    }

    fun repeat(call: Call<T>) {
        previousCalls.add(call)
        call.clone().enqueue(this)
    }
}
