/*
 * Backs a spinner with CustomSpinnerHolder items. ArrayAdapter inflates and recycles both kinds of
 * row, and each override then replaces the text it filled in: the closed spinner shows the item's
 * selectedName, and the open list shows its name.
 */
package jp.elvirex.android.music.bendingtrainer.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.model.CustomSpinnerHolder

/**
 * Spinner adapter showing an item's selectedName when closed and its name in the drop-down.
 * Both layouts are a single TextView.
 */
class CustomSpinnerAdapter(context: Context, items: List<CustomSpinnerHolder>) :
    ArrayAdapter<CustomSpinnerHolder>(context, R.layout.spinner_harmonica_name, items) {

    /**
     * By default ArrayAdapter reuses the closed layout for drop-down rows, so this call gives the
     * open list its own layout.
     */
    init {
        setDropDownViewResource(R.layout.spinner_harmonica_name_dropdown)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds only while the layout's root is a TextView; super has already set the
        // item's toString as the text, which the next line overwrites.
        val view = super.getView(position, convertView, parent) as TextView
        view.text = getItem(position)?.selectedName
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView
        // A null item sets null text, which the row shows as empty.
        view.text = getItem(position)?.name
        return view
    }
}
