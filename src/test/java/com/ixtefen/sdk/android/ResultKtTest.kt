package com.ixtefen.sdk.android

import com.ixtefen.sdk.android.model.CommonError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of Result and its helpers (ResultKt): what callers, Java ones included, read from a result. */
class ResultKtTest {
    @Test
    fun successAndFailureMapForJavaAndKotlinCallers() {
        val failure: Result<Int> = Result.Failure(CommonError.SERVER_ERROR)
        assertTrue(Result.Success(2).isSuccess)
        assertEquals(2, Result.Success(2).unwrap())
        assertNull(Result.Success(2).getErrorInfo())
        assertFalse(failure.isSuccess)
        assertNull(failure.unwrap())
        assertEquals(CommonError.SERVER_ERROR.code, failure.getErrorInfo()!!.code)
        // map and flatMap pass a failure on untouched; flatMap may turn a success into a failure
        assertSame(failure, failure.map { it + 1 })
        assertEquals(Result.Success(3), Result.Success(2).map { it + 1 })
        assertEquals(CommonError.INVALID_PARAMETERS, Result.Success(1).flatMap { Result.Failure(CommonError.INVALID_PARAMETERS) }.getErrorInfo())
        // the first failure of a collection wins and the transform never runs
        assertSame(failure, listOf(Result.Success(1), failure).flatMapResults<Int, Int> { error("not run") })
    }

    @Test
    fun thrownErrorsBecomeFailures() {
        assertEquals(CommonError.USER_CANCELLED, runCatchingErrorBlocking { throw CommonError.USER_CANCELLED }.getErrorInfo())
        val unknown = runCatchingErrorBlocking { throw IllegalStateException("boom") }.getErrorInfo()!!
        assertEquals(CommonError.UNKNOWN_ERROR, unknown)
        assertTrue(unknown.cause is IllegalStateException)
    }

    @Test
    fun callbackTakesResultsOfSubtypes() {
        var got: Result<Any?>? = null
        val callback: Callback<Any?> = Callback { got = it }
        val narrower: Callback<String> = callback
        narrower.onResult(Result.SUCCESS)
        assertEquals(Result.SUCCESS, got)
    }
}
