/*
 * Fetches the dialog JSON from the network, parses it for the current language, and downloads the
 * image of each dialog not yet shown into app-private storage. It then saves the raw JSON and the
 * check time in preferences and returns the parsed list. Running as a Callable, all of this
 * happens on the thread of whatever scheduler subscribes to it.
 */
package io.marketing.dialogs

import android.text.TextUtils
import android.util.Log
import java.util.concurrent.Callable

internal class DataFromNetCallable  (internal val manager: MarketingDialogManager) : Callable<ArrayList<MarketingDialogData>> {

    override fun call(): ArrayList<MarketingDialogData> {

        val json = manager.dataLoader.fetchDialogJson(false)
        // download json  check imges
        val data = MarketingDialogData.parseAll(json, manager.settings.getLang())
        val shownIds = MarketingDialogManager.PrefsHelper.getShownIds(manager.preferences)
        Log.d("marketing_dialog", "load marketing dialog request, shownIds = $shownIds")
        for (e in data) {
            val dialogId = e.id
            if (!shownIds.contains(dialogId)) {
                val imgUrl = e.imageUrl
                Log.d("marketing_dialog", "trying to download image $imgUrl")
                if (!TextUtils.isEmpty(imgUrl)) {

                    // The file name is the text after the last slash, e.g. ".../img/a.png" gives
                    // "a.png"; a URL with no slash gets no download.
                    val imgName = imgUrl!!.lastIndexOf('/')
                    if (imgName != -1) {
                        val fileName = imgUrl.substring(imgName + 1)
                        // An image is downloaded only once per file name, so two dialogs sharing a
                        // name share one file.
                        if (!manager.appContext.getFileStreamPath(fileName).exists()) {
                            try {
                                MarketingDialogUtils.fetchToStream(imgUrl, manager.dataLoader.client, ImageFileOpener(this, fileName))
                            } catch (e1: Exception) {
                                Log.e("marketing_dialog", "error downloading image $imgUrl", e1)
                            }

                        }
                    }
                }
            }
        }
        // commit() writes synchronously. loadDialogs later parses this saved JSON, and
        // check_dialog_last_time drives the one-hour throttle in checkDialogRequest. If the fetch
        // or the parse throws, neither value is updated.
        manager.preferences.edit()
                .putString("landaria_dialog_json", json)
                .putLong("check_dialog_last_time", System.currentTimeMillis())
                .commit()

        return data
    }
}
