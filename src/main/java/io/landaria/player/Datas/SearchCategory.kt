/*
 * Groups one search kind's results and lays all categories out as one flat list, where a category
 * with searchText gets a header row before its items and an empty category takes no rows.
 * countItems and findItemAt walk categories in the same order and must agree on that layout. Each
 * category builds its ActionController lazily.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.actioncontroller.ActionController

/**
 * Обёртка над списком результатов для одного «вида» поиска.
 * Если [searchText] не null, категория занимает в общем списке ещё одну позицию
 * перед своими результатами; [results] — найденные элементы.
 */
abstract class SearchCategory<STATE : AbsState<*>, RESULTS : TitledItemList>(val searchText: String?, val results: RESULTS, val isVisible: Boolean, val state: STATE) : SearchSource {

    private var controller: ActionController? = null

    protected abstract fun createController(fragment: BaseFragment): ActionController

    abstract val fragment: BaseFragment

    /**
     * Created on the first call and cached; later calls return the same controller even when a
     * different fragment is passed.
     */
    fun getController(fragment: BaseFragment): ActionController? {
        if (controller == null)
            controller = createController(fragment)

        return controller
    }

    companion object {
        /**
         * E.g. a headed category with 3 results and an unheaded one with 2 give 4 + 2 = 6 rows; a
         * headed category with 0 results gives 0.
         */
        fun countItems(categories: List<SearchCategory<*, *>>): Int {
            return categories.sumBy {
                val size = it.results.size
                if (size == 0) 0 else (if (it.searchText != null) 1 else 0) + size
            }
        }

        /**
         * Среди категорий [categories] находит [SearchSource] на позиции [position] в общем списке
         * @param categories коллекция категорий
         * @param position номер позиции в списке
         */
        fun findItemAt(categories: List<SearchCategory<*, *>>, position: Int): SearchItemResponse {
            // With those two categories, position 0 is the first header, 1 is its result 0, and 4
            // is the second category's result at positionInCat 0.
            var total = 0
            categories.forEach { c ->
                val results1 = c.results
                val size = results1.size

                if (c.searchText != null && size != 0) {
                    if (total == position) return SearchItemResponse(c)
                    total++
                }

                for (positionInCat in 0 until size) {
                    if (total == position) return SearchItemResponse(c, results1[positionInCat], positionInCat)
                    total++
                }
            }

            // Reached when position is negative or not below countItems.
            throw IllegalStateException("can't find item at position $position")
        }
    }

    /**
     * A header row is the category alone, with searchItem null and position 0.
     */
    class SearchItemResponse(val category: SearchCategory<*, *>, val searchItem: SearchSource? = null, val position: Int = 0) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SearchItemResponse) return false
            return category == other.category && searchItem == other.searchItem && position == other.position

        }

        override fun hashCode(): Int {
            var result = category.hashCode()
            result = 31 * result + (searchItem?.hashCode() ?: 0)
            result = 31 * result + position
            return result
        }

        override fun toString(): String{
            return "SearchItemResponse(underlingCategory=$category, searchItem=$searchItem, positionInCategory=$position)"
        }
    }
}
