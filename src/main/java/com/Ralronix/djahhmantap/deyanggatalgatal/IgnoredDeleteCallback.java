/*
 * Used by AudioCacheService when deleting an obsolete cache file after a merge, so a failed delete
 * is never reported.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

// Delete callback that ignores the result.
final class IgnoredDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String path;

    IgnoredDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * Neither the stored service nor the path is read, and both results are dropped.
     */
    @Override
    public final void onDeleteResult(boolean deleted) {
    }
}
