package io.marketing.dialogs

import okhttp3.FormBody
import okhttp3.RequestBody

/**
 * Form fields of a POST request, in the order they are added.
 */
class ParamsBuilder {
    private val form = FormBody.Builder()

    fun add(name: String, value: String): ParamsBuilder {
        form.add(name, value)
        return this
    }

    fun build(): RequestBody = form.build()
}
