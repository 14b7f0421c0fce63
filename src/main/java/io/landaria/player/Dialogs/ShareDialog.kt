package io.landaria.player.Dialogs

import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Fragments.withArguments

/**
 * Lists the apps that take the track's file and sends the file to the one picked.
 */
class ShareDialog : BaseColoredDialog(), AdapterView.OnItemClickListener {
    private lateinit var shareIntent: Intent
    private lateinit var targets: List<ResolveInfo>

    override val layoutId: Int
        get() = R.layout.dialog_list

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val audio = arguments!!.getParcelable<AbsAudio>("track")!!
        shareIntent = Intent(Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, NeoFile.newInstance(audio.url!!).uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val packageManager = activity!!.packageManager
        targets = packageManager.queryIntentActivities(shareIntent, 0)
        view.findViewById<TextView>(R.id.textTitle).setText(R.string.menu_share)
        val listView = view.findViewById<ListView>(R.id.listView)
        listView.adapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_1, targets.map { it.loadLabel(packageManager) })
        listView.onItemClickListener = this
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val target = targets[position].activityInfo
        startActivity(Intent(shareIntent).setClassName(target.packageName, target.name))
        dismiss()
    }

    companion object {
        fun newInstance(audio: AbsAudio) = ShareDialog().withArguments { putParcelable("track", audio) }
    }
}
