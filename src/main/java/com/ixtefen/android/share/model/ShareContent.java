/*
 * Parcelable share payload contract; isValid reports whether it holds a usable source.
 */
package com.ixtefen.android.share.model;

import android.os.Parcelable;

public interface ShareContent extends Parcelable {

  boolean isValid();
}
