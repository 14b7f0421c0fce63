package io.landaria.player.Datas

interface AudioCollection : TitledItemList
