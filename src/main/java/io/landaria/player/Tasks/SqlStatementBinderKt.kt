package io.landaria.player.Tasks

import android.database.sqlite.SQLiteStatement

fun SQLiteStatement.bindNullableString(index: Int, text: String?) = SqlStatementBinder.bindNullableString(this, index, text)
