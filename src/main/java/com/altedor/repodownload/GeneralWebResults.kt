/*
 * Parses a JSON array into RemoteFileInfo entries that carry a name, length, url and type. The
 * string form of each element is parsed as an object, and any element that cannot be parsed or
 * lacks a field is skipped. Malformed outer JSON throws from the constructor.
 */
package com.altedor.repodownload

import com.altedor.tools.RemoteFileTools

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class GeneralWebResults(val json:String) {
    val infos: MutableList<RemoteFileTools.RemoteFileInfo> = ArrayList()

    init {

        val array = JSONArray(json)
        val length = array.length()

        for (i in 0 until length)
            try{
                val o = JSONObject(array.getString(i))
                val name = o.getString("name")
                val leng = o.getLong("length")
                val url = o.getString("url")
                val type = o.getString("type")
                val fi = RemoteFileTools.RemoteFileInfo(url,name,leng).apply { this.type = type }
                infos.add(fi)
            }catch (e:Exception){}

    }
}
