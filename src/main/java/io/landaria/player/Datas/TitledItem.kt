package io.landaria.player.Datas

import io.reactivex.Observable

interface TitledItem {
    val coverUrl: Observable<String>
        get() = Observable.just("")
    val title2: String?
        get() = null
    val subtitle: String?
        get() = null
    val path: String?
    val count: Int
}
