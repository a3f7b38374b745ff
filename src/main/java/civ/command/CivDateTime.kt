package civ.command

/** A date as the radio reads and writes it. */
data class CivDate(val year: Int, val month: Int, val day: Int)

/** A time as the radio reads and writes it; seconds are 0 when the radio sends none. */
data class CivTime(val hour: Int, val minute: Int, val second: Int)
