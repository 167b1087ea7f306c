/*
 * A contract for sources that can delete a batch of media items.
 */
package com.altedor.repodownload

public interface MediaProvider {

    public fun delete(files : List<ExternalDownloadsProvider.Media>)
}
