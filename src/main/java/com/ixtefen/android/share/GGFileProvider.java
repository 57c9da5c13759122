/*
 * Empty FileProvider subclass; all file-to-URI serving comes from the androidx base class.
 */
package com.ixtefen.android.share;

import androidx.core.content.FileProvider;

public final class GGFileProvider extends FileProvider{}
