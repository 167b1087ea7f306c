package com.altedor.kt.tools

class TimeFormater(val durationLong: Long) {

    private var time: String = ""

    init {

        val durationLong = durationLong

        val ml = 60_000 // milliseconds in a minute
        val snh = ml * 60
        // For example 125,000 ms gives s = 2 and m = 5, shown as "02:05".
        val m = ((durationLong % snh) % ml) / 1000
        val s = (durationLong % snh) / ml
        val h = durationLong / snh

        // From one hour on, the hours lead: 3,725,000 ms is shown as "01:02:05".
        time =
            if (h > 0) "${twoDigit(h)}:${twoDigit(s)}:${twoDigit(m)}"
            else "${twoDigit(s)}:${twoDigit(m)}"
    }

    fun get(): String{
        return time
    }

    override fun toString(): String{
        return time
    }

    private fun twoDigit(value: Long): String{
        return if(value < 10) "0$value" else value.toString()
    }
}
