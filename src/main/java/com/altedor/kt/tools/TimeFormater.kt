package com.altedor.kt.tools

class TimeFormater(val durationLong: Long) {

    private var time: String = ""

    init {

        val millisInMinute = 60_000
        val millisInHour = millisInMinute * 60
        // For example 125,000 ms gives minutes = 2 and seconds = 5, shown as "02:05".
        val seconds = ((durationLong % millisInHour) % millisInMinute) / 1000
        val minutes = (durationLong % millisInHour) / millisInMinute
        val hours = durationLong / millisInHour

        // From one hour on, the hours lead: 3,725,000 ms is shown as "01:02:05".
        time =
            if (hours > 0) "${twoDigit(hours)}:${twoDigit(minutes)}:${twoDigit(seconds)}"
            else "${twoDigit(minutes)}:${twoDigit(seconds)}"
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
