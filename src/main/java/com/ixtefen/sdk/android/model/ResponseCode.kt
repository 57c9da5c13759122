/*
 * Marks the field of a server reply that holds its response code (ResponseCode) or the code of the
 * older payment replies (LegacyResponseCode).
 */
package com.ixtefen.sdk.android.model

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class ResponseCode

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class LegacyResponseCode
