package tech.fentevik.graphs.barGraph

/**
 *
 * One group on the x axis of the bar graph, drawn as its bars side by side
 *
 * @param xValue The label shown under the group on the x axis
 * @param barDataList The bars of the group, in the order they are drawn, it is of the type [BarData]
 * */
data class BarGroupData(
    val xValue: String,
    val barDataList: List<BarData>,
)
