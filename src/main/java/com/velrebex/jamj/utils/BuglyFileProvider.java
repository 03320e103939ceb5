/*
 * Subclasses FileProvider with no added code, so it behaves exactly like FileProvider.
 */
package com.velrebex.jamj.utils;

import androidx.core.content.FileProvider;

public class BuglyFileProvider extends FileProvider {
}
