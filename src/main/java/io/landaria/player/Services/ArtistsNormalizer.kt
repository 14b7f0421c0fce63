/*
 * Wraps artist-list cleanup as a two-argument function so it can serve as a column converter.
 */
package io.landaria.player.Services

import io.landaria.player.Datas.local.LocalAlbum

class ArtistsNormalizer : Function2<kotlin.Int, kotlin.String?, kotlin.String?> {
	override fun invoke(columnIndex: kotlin.Int, str: kotlin.String?): kotlin.String? {
		return normalizeArtists(columnIndex, str)
	}

	/**
	 * Column 0 and null pass through unchanged, while "A_ARTIST_DIVIDER_A" is split, deduplicated
	 * to [A] and joined by LocalAlbum.joinArtists.
	 */
	fun normalizeArtists(columnIndex: kotlin.Int, str: kotlin.String?): kotlin.String? = if (columnIndex == 0 || str == null) str
	else str
			.split("_ARTIST_DIVIDER_")
			.distinct()
			.toMutableList()
			.let(LocalAlbum::joinArtists)

}
