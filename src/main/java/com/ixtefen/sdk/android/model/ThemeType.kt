/*
 * Lists the three UI themes: Default, Light and Dark.
 */
package com.ixtefen.sdk.android.model

/**
 * UI theme variants.
 */
enum class ThemeType {
    Default, Light, Dark
}
