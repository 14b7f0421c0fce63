package io.landaria.player.Datas

interface ListItem : SearchSource
