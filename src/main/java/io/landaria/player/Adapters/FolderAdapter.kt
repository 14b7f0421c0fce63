/*
 * FolderAdapter shows folder rows ahead of the audio rows in one AbsListView and turns list
 * positions into audio indices by subtracting folders.size. Folder covers are resolved lazily. A
 * cached value in folderCovers is used directly. Otherwise a background query finds the first
 * track in the folder with a local cover, falls back to the folder's cover file URI, stores the
 * result and loads it into the row if the row still shows that folder. Every folder image passes
 * through one shared FolderPostprocessor, which draws the cover between themed layer bitmaps under
 * a camera rotation. release() must run to recycle those bitmaps and evict the cached output.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.FragmentsData
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Fragments.local.PlaylistRow
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Helpers.actioncontroller.SingleActionFolderController
import io.landaria.player.MainActivity
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.isEmptyOrSpecial
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.applySchedulers
import java.util.concurrent.Callable

class FolderAdapter : LocalAudiosAdapter {
    /**
     * Theme attribute used as the placeholder image of folder icons while a cover is loading or
     * when none loads.
     */
    private val emptyIconAttr: Int = ThemeUtils.resolveResourceId(R.attr.list_icon_folder_empty, context)

    /**
     * A single postprocessor instance serves every folder row and is released together with the
     * adapter.
     */
    private val postprocessor = FolderPostprocessor(context)
    var folders: Array<PlaylistRow>

    /**
     * Keyed by folder name and supplied by the caller. A missing entry means the cover was never
     * looked up; an empty string is a finished lookup that is loaded as is, without querying
     * again.
     */
    val folderCovers: MutableMap<String, String?>

    constructor(audios: LocalAudios, context: Context, controller: ActionController,
                folders: Array<PlaylistRow>, folderController: SingleActionFolderController,
                folderCovers: MutableMap<String, String?>, view: AbsListView)
            : super(audios, context, controller, folderController, view) {
        this.folders = folders
        this.folderCovers = folderCovers
    }

    // Folder rows are placed before the audio rows
    override fun headerItemCount(): Int {
        return folders.size
    }

    override fun bindPosition(position: Int, holder: ViewHolder) {
        super.bindPosition(position, holder)
        // With 3 folders, list position 5 becomes audio index 2; if getItemOrNull yields nothing,
        // the row stays as the superclass bound it.
        val pos = position - folders.size
        val audio = audios.getItemOrNull(pos) ?: return
        // The primary view holds the audio index, while the dots view below holds the list
        // position that invokeActionController expects.
        holder.primaryView.setTag(R.id.position, pos)
        bindFields(holder, audio, false, audios, pos)
        bindAdditionalField(holder, pos, audio)
        holder.dotsView?.tag = position
    }

    override fun updateData(data: DataHolder<*>, controller: ActionController?) {
        super.updateData(data, controller)
        // The data must be FragmentsData or the cast throws; folderCovers is kept, so covers of
        // folders with unchanged names are reused.
        folders = (data as FragmentsData).fragments
    }

    /**
     * Dropping the entry makes the next bindFolder of that folder run the lookup again; positions
     * past the folders are ignored.
     */
    fun removeCover(position: Int) {
        if (position < folders.size)
            folderCovers.remove(folders[position].name)
    }

    /**
     * Walks the tracks whose parent column equals the folder path and returns the first cover that
     * is not empty or special, or null. The use block closes the cursor also on the early return.
     */
    private fun findCover(path: String): String? {
        getPlaylistDB2().db.query("alltracks", PlaylistDB.getColumns(),
                "parent = ?", arrayOf(path), null, null, null)
                .use { albumCursor ->
                    while (albumCursor.moveToNext()) {
                        val audio = LocalAudio.fromCursor(albumCursor) ?: continue
                        val cover = CoverUtils.getLocalCoverPath(audio.artist, audio.title, audio.album, null, 1)
                        if (!isEmptyOrSpecial(cover))
                            return cover
                    }
                }
        return null
    }

    fun bindFolder(position: Int, holder: ViewHolder) {
        holder.dotsView?.tag = position
        if (isElementsColored)
            resetTextColors(holder)

        if (selectedItems == null) {
            holder.dotsView?.setOnClickListener(this)
        } else {
            holder.dotsView?.isClickable = false
        }
        // The folder name is both the cache key and a tag marking which folder this possibly
        // recycled icon view currently shows.
        val folder = folders[position].name
        holder.iconView.setTag(R.id.position, folder)
        val cover = folderCovers[folder]
        if (cover == null) {
            Observable
                    .fromCallable(Callable {
                        var cover: String? = findCover(folder)
                        // The condition holds when the cover is null or empty, so the fallback is
                        // also used when no track in the folder has a cover.
                        if (cover?.isEmpty() != false)
                            cover = CoverUtils.toFileUri(MainActivity.coverPath(folder))
                        cover.orEmpty()
                    }).applySchedulers()
                    .subscribe {
                        folderCovers[folder] = it
                        // The view may have been rebound to another folder before the background
                        // lookup finished, and then the result is only cached.
                        if (holder.iconView.getTag(R.id.position) == folder)
                            CoverUtils.loadCoverInto(it, holder.iconView, imageSize, postprocessor = postprocessor)
                    }
        } else
            CoverUtils.loadCoverInto(cover, holder.iconView, imageSize, postprocessor = postprocessor)


        holder.subTitleView.text = context.getString(R.string.tracks) + ": " + folders[position].trackCount
        holder.bitrateView.text = null
        holder.titleView.text = folders[position].path

        // stateToken is compared with the list position, which for folder rows is the folder
        // index.
        if (stateToken == position) {
            holder.primaryView.setBackgroundResource(selectorBackground)
            holder.primaryView.isActivated = true
        } else {
            if (itemBackground == 0)
                holder.primaryView.setBackgroundDrawable(null)
            else
                holder.primaryView.setBackgroundResource(itemBackground)
            holder.primaryView.isActivated = false
        }
    }

    override fun isItemSelected(position: Int): Boolean {
        // Here position is an audio index while stateToken is a list position. With 2 folders and
        // stateToken 5, audio index 3 counts as selected.
        if (stateToken == headerItemCount() + position)
            return true

        // A selectedItems array shorter than the audio list counts as unchecked for the missing
        // indices instead of throwing.
        return if (selectedItems == null || selectedItems!!.size < position + 1)
            false
        else
            selectedItems!![position]
    }

    override fun getItemViewType(position: Int): Int {
        // Folder rows get type 1 and tracks type 0, matching the count of 2 below, so a recycled
        // view for a folder position always comes from a folder row.
        return if (isFolderPosition(position)) 1 else 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        if (isFolderPosition(position)) {

            val holder: ViewHolder
            // New folder rows are set up once: themed placeholder, centered unscaled fitting, no
            // rounding, a square icon and a row height of imageSize.
            if (convertView == null) {
                val res = ThemeUtils.resolveResourceId(R.attr.list_item_track, context)
                holder = ViewHolder(inflate(res, parent), false)
                holder.iconView.hierarchy.setPlaceholderImage(emptyIconAttr, ScalingUtils.ScaleType.CENTER_INSIDE)
                holder.iconView.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                holder.iconView.hierarchy.setFadeDuration(100)
                holder.iconView.hierarchy.setRoundingParams(null as RoundingParams?)
                holder.iconView.aspectRatio = 1F

                with(ViewUtils) { holder.primaryView.setHeight(imageSize) }
            } else holder = convertView.tag as ViewHolder
            bindFolder(position, holder)


            return holder.primaryView
        }
        return super.getView(position, convertView, parent)
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * For track positions actionController must be set, or the non-null assertion throws.
     */
    fun getController(position: Int): ActionController {
        return if (isFolderPosition(position))
            folderController
        else
            actionController!!
    }

    // The dots of a row carry its list position: folder rows open the folder menu, track rows the
    // track menu at their audio index.
    override fun invokeActionController(tag: Int, view: View) =
            getController(tag).showContextMenu(if (isFolderPosition(tag)) tag else tag - folders.size, view, this)

    override fun release() {
        super.release()
        postprocessor.release()
    }
    /**
     * Fresco postprocessor that renders each decoded cover into a fixed plusWidth by plusHeight
     * bitmap. The left layer goes at the origin, then the cover transformed by the camera and the
     * theme's scale and translation, optionally masked to rounded corners, and the right layer at
     * the offset. Its theme values are read once in init; after release it yields blank bitmaps.
     */
    class FolderPostprocessor(context: Context) : com.facebook.imagepipeline.request.BasePostprocessor() {
        private var leftLayer: Bitmap?
        private var rightLayer: Bitmap?
        private val camera: Camera
        private val paint: Paint
        private val scaleX: Float
        private val scaleY: Float
        private val translateX: Float
        private val translateY: Float
        private val offsetX: Float
        private val offsetY: Float
        private val plusHeight: Int
        private val plusWidth: Int
        private val cornerRadius: Float
        /**
         * The key embeds the theme id, so output rendered under one theme is not served from cache
         * under another.
         */
        private val cacheKey = App.instance.themeId.toString() + "folder"

        private var recycled = false

        init {
            val resources = context.resources
            val icon1 = ThemeUtils.resolveResourceId(R.attr.folder_layer_1, context)
            val icon2 = ThemeUtils.resolveResourceId(R.attr.folder_layer_2, context)
            // A resource id of 0 means the theme defines no layer, and drawing skips it.
            leftLayer = if (icon1 != 0)
                BitmapFactory.decodeResource(resources, icon1)
            else
                null
            rightLayer = if (icon2 != 0)
                BitmapFactory.decodeResource(resources, icon2)
            else
                null
            camera = Camera()
            // Flag 1 is Paint.ANTI_ALIAS_FLAG.
            paint = Paint(1)
            val rotateX = ThemeUtils.resolveFloat(R.attr.folder_rotateX, context)
            val rotateY = ThemeUtils.resolveFloat(R.attr.folder_rotateY, context)
            val rotateZ = ThemeUtils.resolveFloat(R.attr.folder_rotateZ, context)
            // The rotation is applied once here; process only reads the resulting camera matrix,
            // so the camera is never changed after init.
            camera.rotateX(rotateX)
            camera.rotateY(rotateY)
            camera.rotateZ(rotateZ)
            scaleX = ThemeUtils.resolveFloat(R.attr.folder_scaleX, context)
            scaleY = ThemeUtils.resolveFloat(R.attr.folder_scaleY, context)
            translateX = ThemeUtils.resolveFloat(R.attr.folder_translateX, context)
            translateY = ThemeUtils.resolveFloat(R.attr.folder_translateY, context)
            offsetX = ThemeUtils.resolveFloat(R.attr.folder_offsetX, context)
            offsetY = ThemeUtils.resolveFloat(R.attr.folder_offsetY, context)
            plusHeight = ThemeUtils.resolveInt(R.attr.folder_plusHeight, context)
            plusWidth = ThemeUtils.resolveInt(R.attr.folder_plusWidth, context)
            cornerRadius = ThemeUtils.resolveFloat(R.attr.folder_corner_radius, context)
        }

        /**
         * Draws a rounded rectangle of the source size through the same matrix with DST_IN. Inside
         * that area, pixels already on the canvas survive only under the rectangle, so the corners
         * become transparent, including any left layer beneath them; only the mask's alpha
         * matters, not its red color.
         */
        private fun drawRoundedMask(bitmap: Bitmap, canvas: Canvas, matrix: Matrix) {
            val width = bitmap.width
            val height = bitmap.height

            val maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val maskCanvas = Canvas(maskBitmap)
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

            maskCanvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()),
                    cornerRadius, cornerRadius, maskPaint)

            maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

            canvas.drawBitmap(maskBitmap, matrix, maskPaint)
        }


        // Draws the cover rotated by the camera between the two folder layers
        @Synchronized
        override fun process(bitmap: Bitmap, bitmapFactory: com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory): com.facebook.common.references.CloseableReference<Bitmap> {
            // The output size comes from the theme and does not depend on the input bitmap.
            val bitmapRef = bitmapFactory.createBitmap(plusWidth, plusHeight, bitmap.config)
            try {
                // After release the layers may be recycled, so an empty bitmap of the output size
                // is returned instead.
                if (!recycled) {
                    val matrix = Matrix()
                    camera.getMatrix(matrix)
                    bitmapRef.get()
                            .let { bitmapCanvas ->
                                val canvas = Canvas(bitmapCanvas)

                                matrix.postTranslate(translateX, translateY)
                                // Dividing by the source size makes the cover scaleX by scaleY
                                // pixels whatever its resolution; a 200 px wide cover with scaleX
                                // 100 scales by 0.5. Scaling applies first, then the camera
                                // rotation, then the translation.
                                matrix.preScale(scaleX / bitmap.width, scaleY / bitmap.height)
                                leftLayer?.let {
                                    canvas.drawBitmap(it, 0F, 0F, paint)
                                }
                                canvas.drawBitmap(bitmap, matrix, paint)
                                if (cornerRadius != 0F) {
                                    drawRoundedMask(bitmap, canvas, matrix)
                                }

                                rightLayer?.let {
                                    canvas.drawBitmap(it, offsetX, offsetY, paint)
                                }
                            }

                }
                // The clone is the caller's reference; the finally block closes the local one, so
                // the bitmap lives on only through the returned clone.
                return com.facebook.common.references.CloseableReference.cloneOrNull(bitmapRef)!!
            } finally {
                com.facebook.common.references.CloseableReference.closeSafely(bitmapRef)
            }
        }

        /**
         * The key depends only on the theme, not on the cover, and Fresco pairs it with each
         * request.
         */
        override fun getPostprocessorCacheKey(): com.facebook.cache.common.CacheKey {
            return com.facebook.cache.common.SimpleCacheKey(cacheKey)
        }

        fun getCacheKey(): String {
            return cacheKey
        }

        /**
         * Synchronized with process so layers are not recycled mid-draw; the recycled flag makes
         * repeated calls do nothing.
         */
        @Synchronized
        fun release() {
            if (!recycled) {
                recycled = true
                leftLayer?.let {
                    if (!it.isRecycled) {
                        it.recycle()
                        leftLayer = null
                    }
                }
                rightLayer?.let {
                    if (!it.isRecycled) {
                        it.recycle()
                        rightLayer = null
                    }
                }
                // Evicts memory cache entries matching the postprocessor's cache key, so no output
                // drawn with the recycled layers is reused.
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                        .bitmapMemoryCache
                        .removeAll { it.containsUri(Uri.parse(getCacheKey())) }
            }
        }
    }
}
