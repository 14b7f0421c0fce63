package io.landaria.player.Datas

interface AudioInfo : ListItem
