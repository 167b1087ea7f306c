/*
 * Adapts a fixed array to a RecyclerView, using one layout resource for every row.
 * onCreateViewHolder inflates res without attaching it and casts the root view to T.
 * onBindViewHolder wraps the view, the array element and its position in an OnBindElement and runs
 * onBind with it as the receiver. The row count is always the array size.
 */
package com.altedor.repodownload

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class GeneralRecyclerViewAdapter<T : View, V>(val data: Array<V>, val res: Int, val inflater: LayoutInflater, val onBind: GeneralRecyclerViewAdapter<T, V>.OnBindElement.() -> Unit) : RecyclerView.Adapter<GeneralRecyclerViewAdapter<T, V>.MyViewHolder>() {

    constructor(context: Context, data: Array<V>, res: Int, onBind: GeneralRecyclerViewAdapter<T, V>.OnBindElement.() -> Unit) : this(data, res, LayoutInflater.from(context), onBind)

    inner class MyViewHolder(val view: T) : RecyclerView.ViewHolder(view) {}

    inner class OnBindElement(val view: T, val item: V, val position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        return MyViewHolder(inflater.inflate(res, parent, false) as T)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        OnBindElement(holder.view, data[position], position).apply(onBind)
    }

    override fun getItemCount(): Int {
        return data.size
    }


}
