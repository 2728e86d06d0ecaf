package tech.fentevik.graphs.barGraph

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 *
 * The settings for drawing the bar graph
 *
 * @param yAxisValueStyle The text style of the values on the y-axis
 * @param xAxisValueStyle The text style of the values under each group on the x-axis
 * @param barLabelStyle The text style of the legend entries
 * @param yLabelStyle The text style of the y label
 * @param barLabelGap The gap between legend entries, and between the legend and the x-axis values
 * @param xAxisValueGraphGap The gap between the bottom of the graph and the x-axis values
 * @param yLabelGapEnd The gap between the y label and the y-axis values
 * @param yAxisValueGraphGap The gap between the y-axis values and the graph
 * @param cornerRoundness The corner radius of the end of each bar away from the zero line
 * @param yAxisValueCount The number of values shown on the y-axis, at least 2
 * @param barGapRatio The share of the graph width left as gaps between groups, from 0 to 1
 * @param zeroLineColor The color of the zero line
 * @param gradientToZero Whether bars fade from their color to transparent at the zero line
 * */
data class GraphSettings(
    val yAxisValueStyle: TextStyle = TextStyle(),
    val xAxisValueStyle: TextStyle = TextStyle(),
    val barLabelStyle: TextStyle = TextStyle(),
    val yLabelStyle: TextStyle = TextStyle(),
    val barLabelGap: Dp = 8.dp,
    val xAxisValueGraphGap: Dp = 8.dp,
    val yLabelGapEnd: Dp = 8.dp,
    val yAxisValueGraphGap: Dp = 8.dp,
    val cornerRoundness: Dp = 4.dp,
    val yAxisValueCount: Int = 5,
    val barGapRatio: Float = 0.2f,
    val zeroLineColor: Color = Color.Gray,
    val gradientToZero: Boolean = false,
)
