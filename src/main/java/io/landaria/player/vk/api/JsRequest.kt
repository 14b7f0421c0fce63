/*
 * Describes one named call into page scripts. setParams turns its arguments into a comma-joined
 * argument string and quotes only the String ones. buildUrl gives method/params with escaped
 * quotes, escaped newlines and bare quotes removed. endParams starts empty and can only be set
 * inside the class. Equality and the hash both cover method, params and endParams.
 */
package io.landaria.player.vk.api

class JsRequest(val method: String) {

    var params = ""
        private set

    var endParams = ""
        private set

    /**
     * Removes escaped quotes and escaped newlines first, then bare quotes. For example, the quoted
     * parameter "a\"b" becomes ab.
     */
    private fun stripQuotes(q: String) = q.replace("\\\"", "").replace("\\n", "").replace("\"", "")

    fun setParams(vararg v: Any?): JsRequest {
        params = joinParams(v)
        return this
    }

    fun buildUrl() = "$method/${stripQuotes(params)}${stripQuotes(endParams)}"

    /**
     * The backslash is escaped first so that the backslashes added by the later replacements are
     * not doubled. The result is a JavaScript string literal that is safe against newlines,
     * carriage returns, line and paragraph separators, and quotes.
     */
    private fun quote(q: String) = "\"${q.replace("\\", "\\\\")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
            .replace("\"", "\\\"")}\""

    /**
     * For example, setParams("x", 5, null) gives "x",5,null: non-String values use toString, and
     * null becomes the text null.
     */
    private fun joinParams(values: Array<out Any?>) = buildString {
        if (values.isNotEmpty()) {
            values.forEachIndexed { i, v ->
                var temp = v.toString()
                if (v is String) {
                    temp = quote(temp)
                }
                append(temp)

                if (i < values.size - 1) {
                    append(",")
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JsRequest

        if (method != other.method) return false
        if (params != other.params) return false
        if (endParams != other.endParams) return false

        return true
    }

    override fun hashCode(): Int {
        var result = method.hashCode()
        result = 31 * result + params.hashCode()
        result = 31 * result + endParams.hashCode()
        return result
    }

    override fun toString() = "JsRequest(method=$method, params='$params', endParams='$endParams')"
}
