/*
 * Lets Retrofit methods declared as Call<Foo> return non-2xx JSON error bodies as successful
 * responses parsed into Foo. The factory checks the return type and picks the callback executor
 * and body converter. Its adapter wraps each Call in SuppressErrorCall, which forwards execute and
 * enqueue to the delegate and passes successful responses through. Failed responses go through
 * convertFailureResponse, which reads the body via ExceptionCatchingResponseBody so that a stream
 * IOException is rethrown instead of the converter's runtime exception.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.exts.isJson
import com.ixtefen.sdk.android.exts.isRateLimiting
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Timeout
import okio.buffer
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.SkipCallbackExecutor
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor

/**
 * Convert the HTTP response body to object when request is not successful.
 */
@JacocoExcludeGenerated
class SuppressHttpErrorCallAdapterFactory : CallAdapter.Factory() {

  override fun get(
    returnType: Type,
    annotations: Array<Annotation>,
    retrofit: Retrofit
  ): CallAdapter<*, *>? {
    // Null tells Retrofit to try the next factory for any return type that is not a Call.
    if (getRawType(returnType) != Call::class.java) {
      return null
    }

    // A raw Call with no type argument fails here with IllegalArgumentException.
    require(returnType is ParameterizedType) {
      "Call return type must be parameterized as Call<Foo> or Call<? extends Foo>"
    }

    // For Call<? extends Foo> this yields Foo, the type the converter must produce.
    val responseType = getParameterUpperBound(0, returnType)

    var executor = retrofit.callbackExecutor()
    // Methods annotated with SkipCallbackExecutor get their callbacks on the thread that finished
    // the call rather than on Retrofit's executor.
    if (executor != null && annotations.any { it is SkipCallbackExecutor }) {
      executor = null
    }

    // This converter is applied only to error bodies, so their JSON must fit the same model as a
    // successful body.
    val converter = retrofit.responseBodyConverter<Any>(responseType, annotations)

    return SuppressErrorCallAdapter(
      responseType = responseType,
      executor = executor,
      converters = converter
    )
  }

  @JacocoExcludeGenerated
  private class SuppressErrorCallAdapter(
    private val responseType: Type,
    private val executor: Executor?,
    private val converters: Converter<ResponseBody, *>
  ) : CallAdapter<Any, Call<*>> {

    override fun responseType(): Type {
      return responseType
    }

    override fun adapt(call: Call<Any>): Call<*> {
      return SuppressErrorCall(call, converters, executor)
    }
  }

  @JacocoExcludeGenerated
  private class SuppressErrorCall<T>(
    private val call: Call<T>,
    private val converters: Converter<ResponseBody, *>,
    val executor: Executor?
  ) : Call<T> {

    /**
     * Example: a 400 reply with a JSON body becomes Response.success holding the parsed model, so
     * callers see isSuccessful true and no errorBody; rate-limited, bodiless or non-JSON failures
     * come back unchanged.
     */
    private fun convertFailureResponse(response: Response<T>): Response<T> {
      // Rate-limited responses are returned as they are and left to the API caller.
      if (response.isRateLimiting()) {
        return response
      }

      // Just return the raw body if we don't have a body.
      val errorBody = response.errorBody() ?: return response
      // If we have a body but not a JSON one, then just return the raw body.
      if (!errorBody.contentType().isJson()) return response

      // The converter may wrap a stream IOException in a RuntimeException, so the wrapper records
      // the original for the catch block below.
      val catchingBody = ExceptionCatchingResponseBody(errorBody)

      try {
        /**
         * Convert the error body into the expected response model
         * and hand it over as a successful response.
         */
        @Suppress("UNCHECKED_CAST")
        return Response.success(converters.convert(catchingBody) as T)
      } catch (e: RuntimeException) {
        // Rethrows the recorded IOException if reading failed; otherwise the conversion error
        // itself propagates.
        catchingBody.throwIfCaught()
        throw e
      }
    }

    override fun enqueue(callback: Callback<T>) {
      call.enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
          // Failures go through the executor when there is one and run inline otherwise.
          val fn = { callback.onFailure(call, t) }
          executor?.execute(fn) ?: fn()
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
          // A response that arrives after cancel is reported as a failure, with this wrapper as
          // the call.
          if (call.isCanceled) {
            callback.onFailure(this@SuppressErrorCall, IOException("Canceled"))
            return
          }
          val fn = fn@{
            if (response.isSuccessful) {
              callback.onResponse(call, response)
            } else {
              // An error body that cannot be read or converted is the call's failure.
              val converted = try {
                convertFailureResponse(response)
              } catch (e: Exception) {
                callback.onFailure(call, e)
                return@fn
              }
              callback.onResponse(call, converted)
            }
          }
          executor?.execute(fn) ?: fn()
        }
      })
    }

    /**
     * Runs on the calling thread with no executor and applies the same conversion to failed
     * responses.
     */
    override fun execute(): Response<T> {
      val response = call.execute()
      return if (response.isSuccessful) {
        response
      } else {
        convertFailureResponse(response)
      }
    }

    /**
     * The clone is the delegate's own call, so it is not wrapped and its error responses are not
     * converted.
     */
    override fun clone(): Call<T> {
      return call.clone()
    }

    override fun request(): Request {
      return call.request()
    }

    override fun timeout(): Timeout {
      return call.timeout()
    }

    override fun cancel() {
      call.cancel()
    }

    override fun isCanceled(): Boolean {
      return call.isCanceled
    }

    override fun isExecuted(): Boolean {
      return call.isExecuted
    }
  }

  /**
   * A wrapper around the passed in [ResponseBody] that remembers any IOException thrown while
   * reading from the underlying stream, so that it can be rethrown later by [throwIfCaught].
   */
  @JacocoExcludeGenerated
  private class ExceptionCatchingResponseBody(
    /** The delegate [ResponseBody] to wrap. */
    private val delegate: ResponseBody
  ) : ResponseBody() {

    /** The last IOException thrown while reading from the wrapped stream. */
    private var thrownException: IOException? = null

    /** The [BufferedSource] provided to clients. */
    private val delegateSource: BufferedSource = object : ForwardingSource(delegate.source()) {
      @Throws(IOException::class)
      override fun read(sink: Buffer, byteCount: Long): Long {
        try {
          // Every read goes through here, so a failing read is stored before it propagates to the
          // converter.
          return super.read(sink, byteCount)
        } catch (e: IOException) {
          thrownException = e
          throw e
        }
      }
    }.buffer()

    override fun contentLength(): Long {
      return delegate.contentLength()
    }

    override fun contentType(): MediaType? {
      return delegate.contentType()
    }

    override fun source(): BufferedSource {
      return delegateSource
    }

    override fun close() {
      delegate.close()
    }

    /**
     * Rethrows the IOException caught while reading from the wrapped stream, if any.
     */
    @Throws(IOException::class)
    fun throwIfCaught() {
      thrownException?.let { throw it }
    }

  }

}
