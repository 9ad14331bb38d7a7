/*
 * A FileProvider subclass that adds nothing to its inherited behaviour.
 */
package com.ValreRio.HummingbirdUpdater;

import android.support.v4.content.FileProvider;

public class DFFileProvider extends FileProvider {
}
