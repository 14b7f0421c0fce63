/*
 * Shows a themed dialog with an expandable list of FAQ entries. Each group is a title and has
 * exactly one child holding the answer text. buildItems fixes the entries and their order, and the
 * last entry is present only while the build flag for hiding the site purchase is off. The adapter
 * reuses recycled rows and reads titles and answers as string resources by group position. The
 * dialog height comes from the lyrics height dimension and is reduced while useHalfHeight is true.
 */
package io.landaria.player.Dialogs

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import app.build.flags.FeatureFlags
import io.dropp.player.R
import java.util.ArrayList

class FAQDialog : AbsThemedDialog() {

    override fun getDialogWidth(): Int =
        resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override val layoutId: Int
        get() = R.layout.dialog_faq

    override fun getDialogHeight(): Int {
        val default = resources.getDimensionPixelSize(R.dimen.lyrics_height)
        // With useHalfHeight true, a default of 900 px gives 900 / 1.8 = 500 px; any fraction is
        // truncated toward zero by toInt.
        return if (useHalfHeight) (default / 1.8f).toInt() else default
    }

    private var useHalfHeight = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listView = view.findViewById<View>(R.id.listView) as ExpandableListView
        listView.setAdapter(FAQAdapter(FAQItem.buildItems()))

        // Null indicators remove the default expand markers from group and child rows.
        listView.setGroupIndicator(null)
        listView.setChildIndicator(null)
    }

    private inner class FAQAdapter constructor(private val items: List<FAQItem>) : BaseExpandableListAdapter() {

        override fun getGroup(groupPosition: Int): Any? {
            return null
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused as it is and only its text is reset; item_faq_parent must
            // have a TextView as its root for the cast below.
            val groupView = convertView ?:
                    LayoutInflater.from(activity)
                            .inflate(R.layout.item_faq_parent, parent, false)

            val parentTextView = groupView as TextView
            parentTextView.setText(items[groupPosition].titleRes)

            return groupView
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return 1
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return 0
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            // Link handling is set only when a view is inflated, because a recycled child view
            // already carries it.
            val childView = convertView ?: LayoutInflater.from(activity)
                    .inflate(R.layout.item_faq_child, parent, false)
                    .apply {
                        val childTextView = this as TextView
                        childTextView.setLinksClickable(true)
                        childTextView.setMovementMethod(LinkMovementMethod.getInstance())
                    }

            val textView = childView as TextView
            // getText keeps the resource's styled text, so links in the answer stay tappable with
            // the movement method set at inflation.
            textView.setText(getText(items[groupPosition].contentRes))

            return childView
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return null
        }

        override fun getGroupId(groupPosition: Int): Long {
            // FAQItem does not override hashCode, so the id is the identity hash of the item
            // object, which stays stable while the same list backs the adapter.
            return items[groupPosition].hashCode().toLong()
        }

        override fun getGroupCount(): Int = items.size
    }

    /**
     * The private constructor means entries come only from buildItems.
     */
    class FAQItem private constructor(val titleRes: Int, val contentRes: Int) {

        companion object {
            fun buildItems(): List<FAQItem> {
                val faqItems = ArrayList<FAQItem>()

                faqItems.add(FAQItem(R.string.faq_bind_code_title, R.string.faq_bind_code_content))
                faqItems.add(FAQItem(R.string.faq_forget_code_title, R.string.faq_forget_code_content))

                // The alternative-purchase entry is added only when the site purchase is not hidden.
                if (!FeatureFlags.hideSitePurchase) {
                    faqItems.add(FAQItem(R.string.faq_alternative_purchase_title, R.string.faq_alternative_purchase_content))
                }

                return faqItems
            }
        }
    }

    companion object {
        /**
         * Only the companion can reassign this key; createInstance stores its flag under it.
         */
        var purchaseKey = "onlyAboutPurchase"
            private set

        fun createInstance(onlyAboutPurchase: Boolean): FAQDialog {
            val dialog = FAQDialog()
            val args = Bundle()
            args.putBoolean(purchaseKey, onlyAboutPurchase)
            dialog.arguments = args
            return dialog
        }
    }
}
