/*
 * Inherits all behavior from the AndroidX FileProvider unchanged; the subclass only adds a
 * distinct class name.
 */
package com.fenvitix.common;

import androidx.core.content.FileProvider;

public class GarenaFileProvider extends FileProvider {
}
