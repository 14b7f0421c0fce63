package io.marketing.dialogs

/**
 * What a push message asks for: a link to open or a dialog to show (0 for none).
 */
class DeepLinkAction(val url: String?, val dialogId: Int)
