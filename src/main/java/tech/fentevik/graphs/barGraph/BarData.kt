package tech.fentevik.graphs.barGraph

/**
 *
 * One bar of the bar graph
 *
 * @param value The value of the bar, positive or negative
 * @param type What the bar stands for, it gives the bar its color and legend entry, refer documentation for [BarType]
 * */
data class BarData(
    val value: Float,
    val type: BarType,
)
