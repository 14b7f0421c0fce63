/*
 * Downloads an APK through the system DownloadManager into the public Downloads directory and
 * opens the package installer on it. If a file with the same name already exists there and belongs
 * to this app's package, that file is used and nothing is downloaded. downloadUpdate first tries
 * install on the cached file. If that fails, it stores the current version code in preferences,
 * enqueues the download, and on the completion broadcast shows a notification and calls install on
 * the reported local URI. On pre-Nougat devices with unknown sources disabled, install also
 * watches that setting and retries once it changes.
 */
package io.landaria.player.Helpers

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import androidx.core.app.NotificationCompat
import io.dropp.player.R
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject
import io.landaria.player.Activities.appVersionCode
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import java.io.File
import java.net.URI
import kotlin.jvm.internal.Ref

class InstallApkHelper(private val context: Context, private val url: String) {

    /**
     * Decides which intent flags install uses and whether it watches the unknown-sources setting.
     */
    private val isAndroidNougatOrLater: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    private val fileName = getFileName(url)

    /**
     * Returns false with no side effects when the file is missing or is not a package of this app.
     * Otherwise it starts the installer and returns true, even when the unknown-sources setting
     * then blocks installation.
     */
    private fun install(file: File): Boolean {
        if (!isValidApkFile(context, file)) return false

        val fileUri = NeoFile(file).uri
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // From Nougat on, the installer is granted read access to the URI. Earlier versions
            // instead start the installer as a new task.
            flags = if (isAndroidNougatOrLater) {
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            setDataAndType(fileUri, "application/vnd.android.package-archive")
        }

        // The installer is still started below regardless. This subscription only calls install
        // again after the first change to the setting, and only if the setting is then on. A
        // change that leaves it off ends the observation with no retry.
        if (!isAndroidNougatOrLater && !isUnknownSourcesAllowed()) {
            observeSettingChange(context, Settings.Secure.INSTALL_NON_MARKET_APPS)
                    .subscribe({
                        if (isUnknownSourcesAllowed()) {
                            install(file)
                        }
                    }, SecureOptionsErrorHandler)
        }

        context.startActivity(intent)

        return true
    }

    /**
     * The cache check comes first so that no network download happens when a valid APK is already
     * in Downloads.
     */
    fun downloadUpdate() {
        if (install(getApkFile(fileName))) {
            return
        }

        // Records the version code running when the download starts. consumeCachedUpdateFlag later
        // compares it with the then-running version code.
        App.preferences
                .edit()
                .putInt("update_from_cache_available", appVersionCode)
                .apply()

        // subscribeOn only moves the enqueue call off the main thread. The result arrives on the
        // main thread, where the notification and installer start run.
        enqueueDownload(context, url, fileName, getNotificationTitle(), "application/vnd.android.package-archive")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showDownloadCompleteNotification()
                    // it is the COLUMN_LOCAL_URI string of the successful download. File(URI)
                    // accepts only an absolute hierarchical file: URI.
                    install(File(URI.create(it)))
                }, {
                    AppLogger.error("Error during download $url", it)
                })
    }

    private fun getNotificationTitle(): String {
        return context.getString(R.string.update_notif_title)
    }

    private fun isUnknownSourcesAllowed(): Boolean {
        return Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0
    }

    /**
     * One shared error consumer for every settings observation started by install.
     */
    private object SecureOptionsErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            AppLogger.error("Error during listen secure options", t)
        }
    }

    /**
     * Completes the subject on the first change notification; later notifications do nothing
     * because the subject is already complete. Self notifications are delivered, so changes made
     * from this process count as well.
     */
    private class SettingsObserver(private val subject: CompletableSubject, handler: Handler?) : ContentObserver(handler) {
        override fun deliverSelfNotifications(): Boolean = true

        override fun onChange(selfChange: Boolean) {
            subject.onComplete()
        }
    }

    /**
     * Runs from doFinally, so the observer is unregistered whether the Completable completes,
     * errors or is disposed.
     */
    private class UnregisterSettingsObserver(private val context: Context, private val observer: ContentObserver) : Action {
        override fun run() {
            context.contentResolver.unregisterContentObserver(observer)
        }
    }

    private fun isOreoOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Tapping the notification opens the system downloads list. The fixed id 1000 means a newer
     * notification replaces an older one.
     */
    private fun showDownloadCompleteNotification() {
        val channel = createDownloadChannel(context)

        val builder = if (isOreoOrLater()) {
            // channel is non-null here because createDownloadChannel returns a channel exactly
            // when the API level is Oreo or later, the same test as isOreoOrLater.
            NotificationCompat.Builder(context, channel!!.id)
        } else {
            NotificationCompat.Builder(context)
        }
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pIntent = PendingIntent.getActivity(context, 0, intent, 0)

        builder.setContentIntent(pIntent)
                .setSmallIcon(R.drawable.ic_action_accept)
                .setContentText(context.getString(R.string.download_complete))
                .setContentTitle(fileName)
                .setAutoCancel(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        }
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(1000, builder.build())
    }

    /**
     * Registers a low-importance channel without lights or vibration and returns it, or returns
     * null below Oreo, where channels do not exist. It is called before each notification.
     */
    fun createDownloadChannel(context: Context) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mNotificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val name = context.getString(R.string.download_manager)
                val importance = NotificationManager.IMPORTANCE_LOW
                val mChannel = NotificationChannel("channel.download", name, importance).apply {
                    enableLights(false)
                    enableVibration(false)
                }

                mNotificationManager.createNotificationChannel(mChannel)
                mChannel
            } else {
                null
            }

    companion object {


        private val downloadsDirectory = Environment.DIRECTORY_DOWNLOADS

        /**
         * Resolves to the same location that enqueueDownload passes to
         * setDestinationInExternalPublicDir.
         */
        fun getApkFile(fileName: String): File {
            return File(Environment.getExternalStoragePublicDirectory(downloadsDirectory), fileName)
        }

        fun getFileName(url: String): String {
            return url.substringAfterLast(File.separatorChar)
        }

        /**
         * One-shot check: any nonzero stored code is reset to 0 on the first call. The result is
         * true only if the stored code equals the running appVersionCode. For example, if 42 is
         * stored and 42 is running, the first call returns true and the next returns false.
         */
        fun consumeCachedUpdateFlag(): Boolean {
            val cachedVersionCode = App.preferences.getInt("update_from_cache_available", 0)
            var isUpdated = false
            if (cachedVersionCode != 0) {
                App.preferences
                        .edit()
                        .putInt("update_from_cache_available", 0)
                        .apply()

                if (cachedVersionCode == appVersionCode) {
                    isUpdated = true
                }
            }
            return isUpdated
        }

        /**
         * With stubUpdate only existence is checked. Otherwise the archive must parse and carry
         * this app's package name; an unparsable file gives null info and therefore false.
         */
        fun isValidApkFile(context: Context, file: File, stubUpdate: Boolean = false): Boolean {
            if (!file.exists()) {
                return false
            }

            if (stubUpdate) {
                return true
            }

            val packageInfo = context.packageManager.getPackageArchiveInfo(file.path, 0)
            return packageInfo?.packageName == context.packageName
        }

        /**
         * Returns a Completable that completes on the first change of the named setting. hide()
         * keeps callers from casting it back to the subject and completing it themselves.
         */
        private fun observeSettingChange(context: Context, settingName: String): Completable {
            val subject = CompletableSubject.create()
            val settingsObserver = SettingsObserver(subject, null)
            val uri = Settings.System.getUriFor(settingName)

            context.contentResolver.registerContentObserver(uri, false, settingsObserver)

            return subject.doFinally(UnregisterSettingsObserver(context, settingsObserver)).hide()
        }

        private fun enqueueDownload(
                context: Context,
                url: String,
                fileName: String,
                title: String,
                mimeType: String
        ): Observable<String> {
            // Ref lets the lambda and the receiver below read the download id, which is assigned
            // only after the request is enqueued. It stays null until then.
            val ref = Ref.ObjectRef<Long?>()
            ref.element = null
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager


            // Queries this download by id and returns its local URI only when the status is
            // STATUS_SUCCESSFUL, otherwise null. The cursor is closed in every case.
            val downloadedPath = {
                val query = DownloadManager.Query().setFilterById(ref.element!!)

                var localUri: String? = null
                val cursor = manager.query(query)
                try {
                    if (cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                    }
                } finally {
                    cursor.close()
                }

                localUri
            }

            val uri = Uri.parse(url)

            val request = DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                    .setTitle(title)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

            ref.element = manager.enqueue(request)
            val subject = PublishSubject.create<String>()

            // Completion broadcasts for other download ids are ignored. On the matching id the
            // receiver unregisters itself, then emits the path once and completes, or errors.
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    val enqueuedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                    if (ref.element == null || enqueuedId != ref.element) {
                        return
                    }

                    context?.unregisterReceiver(this)

                    val localPath = downloadedPath()

                    // A completion broadcast that does not correspond to a successful download
                    // yields null from downloadedPath and is turned into an error here.
                    if (localPath.isNullOrEmpty()) {
                        subject.onError(IllegalArgumentException("Wrong local apk path"))
                    } else {
                        subject.onNext(localPath)
                        subject.onComplete()
                    }
                }

            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

            return subject.hide()
        }
    }

    /**
     * Checks the same Downloads path that downloadUpdate tries first, optionally checking only
     * that the file exists.
     */
    fun isCachedApkValid(stubUpdate: Boolean): Boolean {
        val file = getApkFile(fileName)

        return isValidApkFile(context, file, stubUpdate)
    }

}
