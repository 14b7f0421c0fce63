/*
 * Shows one marketing item as a dialog and reports its display and its button click through a
 * MarketingApiClient. onViewCreated reads the item, app id and language from the arguments and
 * fills the views. It decodes the item's image on an IO thread and sizes the image view once the
 * view has a width. Clicks either dismiss the dialog or hand the button's target to the link
 * handler. setLinkHandler must be called before the button is clicked, or the click opens nothing
 * and is not reported.
 */
package io.marketing.dialogs

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.makeramen.roundedimageview.RoundedImageView
import io.dropp.player.R
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File

class MarketingDialogFragment : DialogFragment(), View.OnClickListener {

    /**
     * Set by setPreviewBitmap or by the image load, and recycled in onDestroyView.
     */
    private var previewBitmap: Bitmap? = null

    /**
     * Holds the background image decode so onDestroyView can cancel it.
     */
    private var imageDisposable: Disposable? = null

    private lateinit var marketingData: MarketingDialogData

    /**
     * While this is null, a button click only dismisses the dialog and sends no click report.
     */
    private var linkHandler: DialogDataSupplier? = null
    /**
     * Built in onViewCreated from the arguments; onClick relies on the view having been created
     * first.
     */
    lateinit var api: MarketingApiClient

    /**
     * Used as a fraction of the screen width when the configured dialog width does not fit on the
     * screen.
     */
    private val widthFraction: Float
        get() = 0.9f

    val dialogWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.marketing_dialog_width)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // requestFeature must run before the window content is added, which is why it happens
        // here, before the layout is inflated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.drawable.marketing_dialog_bg)

        // Touches outside the dialog do not close it, so the close icon or the button must be
        // used.
        dialog?.setCanceledOnTouchOutside(false)

        return inflater.inflate(R.layout.marketing_dialog, container, false)
    }

    fun setPreviewBitmap(bitmap: Bitmap?) {
        this.previewBitmap = bitmap
    }

    /**
     * Keeps the bitmap's aspect ratio at the view's current width, with the multiplication done
     * first in Int arithmetic: width 900 with a 1200x600 bitmap gives 900*600/1200 = 450.
     */
    fun fitImageHeight(bitmap: Bitmap, imageView: View) {
        val height = imageView.getWidth() * bitmap.getHeight() / bitmap.getWidth()
        val layoutParams = imageView.getLayoutParams()
        layoutParams.height = height
        imageView.requestLayout()
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments must hold "item" and "lang", or the !! throws; a missing "app_id" reads as
        // 0.
        marketingData = arguments!!.getParcelable<MarketingDialogData>("item")!!
        val appId = arguments!!.getInt("app_id")
        val lang = arguments!!.getString("lang")!!
        api = MarketingApiClient(appId, lang)

        val imageView = view.findViewById<RoundedImageView>(R.id.imageView)
        val titleText = view.findViewById<TextView>(R.id.textTitle)
        val descriptionText = view.findViewById<TextView>(R.id.textDescription)
        val nextText = view.findViewById<TextView>(R.id.textNext)

        val cornerRadius = resources.getDimension(R.dimen.marketing_dialog_corner_radius)

        // Only the top two corners are rounded.
        imageView.setCornerRadius(cornerRadius, cornerRadius, 0F, 0F)
        view.findViewById<View>(R.id.imageClose).setOnClickListener(this)

        // The button gets a listener only when it has a URL or events to act on; otherwise tapping
        // it does nothing.
        if (!TextUtils.isEmpty(marketingData.buttonUrl) || !TextUtils.isEmpty(marketingData.buttonEvents)) {
            nextText.setOnClickListener(this)
        }

        // An empty button text also removes the button's compound drawables.
        if (TextUtils.isEmpty(marketingData.buttonText)) {
            nextText.setCompoundDrawables(null, null, null, null)
        }

        nextText.text = marketingData.buttonText
        titleText.text = marketingData.title
        descriptionText.text = Html.fromHtml(marketingData.text)

        val image = marketingData.imageUrl
        if (!image.isNullOrEmpty()) {
            // A file in the app's files directory with the same name as the image's last path
            // segment is used when present; otherwise the image URL's own path is read. For
            // example, "img/promo.png" is first looked up as filesDir/promo.png.
            val filename = getFileName(image.toString())
            var imageFile = File(requireContext().filesDir, filename)

            if (imageFile.exists()) {
                Uri.fromFile(imageFile)
            } else {
                imageFile = File(Uri.parse(image.toString()).path)
            }

            // Decoding runs on the IO scheduler and results arrive on the main thread. In RxJava 2
            // a null from decodeFile ends the stream with an error, which is ignored, so the image
            // stays empty.
            imageDisposable = Observable.fromCallable { BitmapFactory.decodeFile(imageFile.path) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Bitmap> { bitmap ->
                        previewBitmap = bitmap
                        imageView.setImageBitmap(bitmap)
                        // A width of 0 means the view has not been laid out yet. The listener
                        // removes itself so the sizing runs exactly once, after the first layout.
                        if (imageView.width == 0) {
                            // get width
                            imageView.viewTreeObserver.addOnGlobalLayoutListener(
                                object : ViewTreeObserver.OnGlobalLayoutListener {

                                    override fun onGlobalLayout() {
                                        imageView.viewTreeObserver
                                            .removeGlobalOnLayoutListener(this)
                                        fitImageHeight(bitmap, imageView)
                                    }
                                })
                        } else {
                            fitImageHeight(bitmap, imageView)
                        }
                    }, ErrorIgnoringConsumerB)
        }

        // Saved state is present only when the fragment is recreated, so the shown report is sent
        // once per real display.
        if (savedInstanceState == null) {
            Completable.fromCallable { api.sendShown(marketingData.id, marketingData.language) }
                .subscribeOn(Schedulers.io()).subscribe(Action { }, ErrorIgnoringConsumerC)
        }
    }

    fun setLinkHandler(linkHandler: DialogDataSupplier) {
        this.linkHandler = linkHandler
    }

    /**
     * Returns the text after the last separator, or the whole string when there is none:
     * "a/b/c.png" gives "c.png".
     */
    fun getFileName(fullpath: String): String {
        var filename = fullpath
        val index = filename.lastIndexOf(File.separatorChar)
        if (index >= 0) {
            filename = filename.substring(index + 1, filename.length)
        }

        return filename
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a pending decode so it cannot deliver a bitmap to a destroyed view.
        imageDisposable?.dispose()
        imageDisposable = null
        if (previewBitmap != null) {
            previewBitmap!!.recycle()
        }
    }

    /**
     * The configured width is used when it is narrower than the screen; otherwise 90% of the
     * screen width is used. With 600px configured, a 1080px screen gives 600 and a 540px screen
     * gives 486. A width of 0 or less leaves the window size alone.
     */
    override fun onStart() {
        super.onStart()
        val dialogWidth = dialogWidth
        if (dialogWidth > 0) {
            val window = dialog?.window!!
            val params = window.attributes
            val point = Point()
            activity!!.windowManager.defaultDisplay.getSize(point)
            if (dialogWidth > 0 && dialogWidth < point.x) {
                params.width = dialogWidth
            } else if (dialogWidth > 0) {
                params.width = (point.x * widthFraction).toInt()
            }
            window.attributes = params
        }
    }

    /**
     * For events, only canOpen is asked; a false answer or a missing handler ends without a
     * report. For a URL, the handler builds an intent to start, and a missing handler also ends
     * without a report. In both cases the dialog is already dismissed.
     */
    override fun onClick(view: View) {
        when {
            view.id == R.id.imageClose -> dismiss()
            view.id == R.id.textNext -> {
                dismiss()

                if (!TextUtils.isEmpty(marketingData.buttonEvents)) {
                    val linkHandler = this.linkHandler ?: return
                    if (!linkHandler.canOpen(marketingData.buttonEvents)) {
                        return
                    }
                } else if (TextUtils.isEmpty(marketingData.buttonUrl)) {
                    return
                } else {
                    try {
                        val linkHandler = this.linkHandler ?: return
                        startActivity(linkHandler.buildIntent(marketingData.buttonUrl!!))
                    } catch (ex: ActivityNotFoundException) {
                        // no app can open the link; the click is still reported
                    }
                }

                // The click report is sent on the IO thread, and its failures are ignored.
                Completable.fromCallable { api.sendClick(marketingData.id, marketingData.language) }
                    .subscribeOn(Schedulers.io()).subscribe(Action { }, ErrorIgnoringConsumerA)
            }
        }
    }

    /**
     * An explicit error consumer keeps a failed call from reaching RxJava's global error handler;
     * the B and C objects below do the same.
     */
    private object ErrorIgnoringConsumerA : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
        }
    }

    private object ErrorIgnoringConsumerB : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
        }
    }

    private object ErrorIgnoringConsumerC : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
        }
    }
}
