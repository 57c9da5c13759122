package com.ixtefen.sdk.android.bind.listener

import com.ixtefen.sdk.android.bind.model.BoundedAccount
import com.ixtefen.sdk.android.model.MSDKError

/** Receives the accounts bound to the signed-in account and the platforms still free to bind. */
interface OnBindPlatformInfoListener {
    fun onSuccess(boundedAccounts: List<BoundedAccount>, availablePlatforms: List<Int>)
    fun onFailure(error: MSDKError)
}
