package io.landaria.player.Datas

/**
 * A row of the search results: a category title or a found item.
 */
interface SearchSource
