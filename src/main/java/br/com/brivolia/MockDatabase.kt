/*
 * Holds the current playlist in a process-wide mutable singleton, initially empty.
 */
package br.com.brivolia

import br.com.brivolia.api.PlaylistItem

object MockDatabase {
    var playlistAtual: List<PlaylistItem> = ArrayList()
}
