package io.landaria.player.Fragments.local

import io.landaria.player.Datas.local.ArtistItem
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Fragments.SearchResultFragment

// Loaders of the search screen's sections: the items matching the screen's filter, at most limit
// of them (0 means no limit). Each search row shows one cover.

fun albumLoader(fragment: SearchResultFragment): (Int) -> List<LocalListItem> =
        { limit -> LocalAlbum.getAlbums(fragment.state.filter, limit) }

fun artistLoader(fragment: SearchResultFragment): (Int) -> List<LocalListItem> =
        { limit -> ArtistItem.listAlbums(fragment.state.filter, 1, limit) }

fun playlistLoader(fragment: SearchResultFragment): (Int) -> List<LocalListItem> =
        { limit -> PlaylistData.loadPlaylists(fragment.state.filter, limit, 1) }

fun genreLoader(fragment: SearchResultFragment): (Int) -> List<LocalListItem> =
        { limit -> GenreData.loadComposers(fragment.state.filter ?: "", limit, 1) }
