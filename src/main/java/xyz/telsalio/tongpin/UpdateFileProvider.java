/*
 * Adds no behaviour; a distinct FileProvider subclass can have its own manifest entry.
 */
package xyz.telsalio.tongpin;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
