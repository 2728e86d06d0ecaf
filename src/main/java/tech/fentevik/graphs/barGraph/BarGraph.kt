/*
 * Draws a bar chart, plain or grouped, on one Canvas and handles positive, negative and mixed-sign
 * values. Before drawing, it finds the smallest and largest value across all bars and picks one of
 * three layouts: zero at the bottom, zero at the top, or zero in the middle of a range made
 * symmetric around it. Inside the Canvas the order of steps matters. The legend row is drawn first
 * because its height shrinks the plot. The y-axis label and tick values come next because their
 * width sets where the plot starts. Then the zero line, the bars of each group and each group's
 * x-axis value are drawn.
 */
package tech.fentevik.graphs.barGraph

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 *
 * The function supports drawing simple and grouped bar graphs, it also supports drawing both positive as well as negative bars
 *
 * @param modifier The modifier to be applied to bar graph (Use for setting graph size)
 * @param barGroupDataList The list of values to be shown in the bar graph it is of the type [BarGroupData]
 * @param graphSettings The settings for drawing the bar graph to define things like px for label, value, bar, cornerRadius, etc, refer documentation for [GraphSettings]
 * @param transformValue The function used to transform a numeric value to string to be used in the y-axis values.
 * @param yLabel The label to tell about what y-axis of the graph represents
 * */

@Composable
fun BarGraph(
    modifier: Modifier = Modifier,
    barGroupDataList: List<BarGroupData>,
    graphSettings: GraphSettings = GraphSettings(),
    transformValue: (Float) -> String = { it.toString() },
    yLabel: String? = null,
) {
    // Each group needs at least one bar, because the inner maxOf/minOf throw on an empty
    // barDataList; only an empty outer list falls back to 0.
    val maximumValue = if (barGroupDataList.isEmpty())
        0f
    else barGroupDataList.maxOf { barGroupData ->
        barGroupData.barDataList.maxOf { barData -> barData.value }
    }

    val minimumValue = if (barGroupDataList.isEmpty())
        0f
    else barGroupDataList.minOf { barGroupData ->
        barGroupData.barDataList.minOf { barData -> barData.value }
    }

    // type is true when every value is >= 0, false when every value is < 0, and null for mixed
    // signs. In the mixed case the range is made symmetric using the larger magnitude: max 30 and
    // min -10 give 30..-30, and max 10 and min -40 give 40..-40.
    val type: Boolean?
    val maxHeight: Float
    val minHeight: Float

    if (maximumValue >= 0 && minimumValue >= 0) {
        type = true
        maxHeight = maximumValue
        minHeight = 0f
    } else if (maximumValue < 0 && minimumValue < 0) {
        type = false
        maxHeight = 0f
        minHeight = minimumValue
    } else if (Math.abs(maximumValue) > Math.abs(minimumValue)) {
        type = null
        maxHeight = maximumValue
        minHeight = maximumValue * -1
    } else {
        type = null
        maxHeight = minimumValue * -1
        minHeight = minimumValue
    }

    // Value step between neighbouring tick labels, which assumes yAxisValueCount is at least 2.
    // For example, a range of 30..-30 with 5 ticks gives a step of 15, so the labels read 30, 15,
    // 0, -15, -30.
    val eachHeightGap = (maxHeight - minHeight) / (graphSettings.yAxisValueCount - 1)

    val textMeasure = rememberTextMeasurer()

    Canvas(modifier) {
        // Only the height of this measurement is used, as the height of one line of y-axis value
        // text for spacing and plot offsets.
        val yAxisValueMeasure = textMeasure.measure(
            text = "",
            style = graphSettings.yAxisValueStyle,
            maxLines = 1,
            softWrap = false,
        )
        // Only its height is used, to reserve the row below the plot for the x-axis values.
        val xAxisValueMeasure = textMeasure.measure(
            text = "",
            style = graphSettings.xAxisValueStyle,
            maxLines = 1,
            softWrap = false
        )

        /* Bar Type Drawing Start */
        var totalBarTypeLabelHeight = 0f
        // Sum of the widths of the legend entries placed so far, measured from the right edge,
        // because entries are laid out right to left.
        var totalXLabelTaken = 0f

        // Each distinct bar type appears once, in first-appearance order. The list is reversed so
        // that, when placed right to left, the first type ends up leftmost.
        barGroupDataList.flatMap { it.barDataList }
            .map { barData -> barData.type }
            .distinct()
            .reversed()
            .forEach { barType ->
                val barTypeMeasure = textMeasure.measure(
                    text = barType.label,
                    maxLines = 1,
                    softWrap = false,
                    style = graphSettings.barLabelStyle
                )
                // Layout of one entry: the circle spans 2/3 of the text height, the text starts
                // one text height in, and the width also leaves slack at the end. With height 30
                // and text width 60 this gives radius 10, width 100, the circle at 0..20 and the
                // text at 30..90.
                val barTypeCircleRadius = barTypeMeasure.size.height / 3f
                val totalBarTypeLabelWidthToBeTaken =
                    barTypeCircleRadius + barTypeMeasure.size.height + barTypeMeasure.size.width

                // Only the first entry takes the else branch, because totalXLabelTaken starts at 0:
                // it reserves the one legend row height below the plot. Each later entry is placed
                // left of the entries already drawn.
                val startingXOffset = this.size.width - if (totalXLabelTaken > 0f) {
                    // A later entry sits left of everything already taken, by its own width plus
                    // one barLabelGap.
                    totalXLabelTaken + totalBarTypeLabelWidthToBeTaken + graphSettings.barLabelGap.toPx()
                } else {
                    totalBarTypeLabelHeight += barTypeMeasure.size.height + graphSettings.barLabelGap.toPx()
                    totalBarTypeLabelWidthToBeTaken
                }

                // The circle is centred vertically on the legend text row, which sits flush with
                // the bottom edge of the canvas.
                drawCircle(
                    color = barType.color,
                    radius = barTypeCircleRadius,
                    center = Offset(
                        x = startingXOffset + barTypeCircleRadius,
                        y = size.height - barTypeMeasure.size.height / 2,
                    )
                )

                drawText(
                    textLayoutResult = barTypeMeasure,
                    topLeft = Offset(
                        x = startingXOffset + barTypeMeasure.size.height,
                        y = size.height - barTypeMeasure.size.height
                    )
                )

                totalXLabelTaken += totalBarTypeLabelWidthToBeTaken
            }
        /* Bar Type Drawing End */

        /* Y Axis Values Drawing Start */
        val totalYAxisValueHeight =
            this.size.height - xAxisValueMeasure.size.height - graphSettings.xAxisValueGraphGap.toPx() - totalBarTypeLabelHeight + yAxisValueMeasure.size.height / 2
        // Spacing that spreads the tick labels over the plot height plus one text line, so the
        // first label is centred on the plot top and the last on the plot bottom. With a plot
        // height of 200, line height 20 and 5 ticks, the gap is 30, label tops are at 0, 50, …,
        // 200 and centres at 10…210.
        val eachYAxisValueGap =
            (totalYAxisValueHeight - (yAxisValueMeasure.size.height * graphSettings.yAxisValueCount)) / (graphSettings.yAxisValueCount - 1)
        // Widest tick label so far; it later becomes the whole left margin.
        var maxYAxisValueTextWidthResult = 0f
        // The label is laid out at a fixed width equal to the tick column height and centred.
        // Rotating 270° about (0, totalYAxisValueHeight) turns it to read bottom-to-top along the
        // left edge, spanning x from 0 to its text height. That height is returned as the
        // horizontal offset for the tick labels, or 0 when there is no yLabel.
        val yLabelWidthOffset = yLabel?.let {
            val yLabelMeasuredText = textMeasure.measure(
                text = AnnotatedString(it),
                maxLines = 1,
                style = graphSettings.yLabelStyle.copy(textAlign = TextAlign.Center),
                constraints = Constraints.fixedWidth(totalYAxisValueHeight.toInt())
            )
            rotate(
                degrees = 270f,
                pivot = Offset(
                    x = 0f,
                    y = totalYAxisValueHeight
                )
            ) {
                drawText(
                    textLayoutResult = yLabelMeasuredText,
                    topLeft = Offset(x = 0f, y = totalYAxisValueHeight)
                )
            }
            yLabelMeasuredText.size.height.toFloat()
        } ?: 0f

        // Ticks run from maxHeight at the top down to minHeight, formatted by transformValue and
        // left-aligned after the y label.
        for (i in 0 until graphSettings.yAxisValueCount) {
            val yAxisValueTextResult = textMeasure.measure(
                text = AnnotatedString(transformValue(maxHeight - i * eachHeightGap)),
                maxLines = 1,
                softWrap = false,
                style = graphSettings.yAxisValueStyle
            )
            if (maxYAxisValueTextWidthResult < yAxisValueTextResult.size.width) {
                maxYAxisValueTextWidthResult = yAxisValueTextResult.size.width.toFloat()
            }
            val calculatedYOffsetForText =
                i * (yAxisValueMeasure.size.height + eachYAxisValueGap)
            drawText(
                textLayoutResult = yAxisValueTextResult,
                topLeft = Offset(
                    x = yLabelWidthOffset + graphSettings.yLabelGapEnd.toPx(),
                    y = calculatedYOffsetForText
                )
            )
        }

        // Left margin before the plot: widest tick label plus the y label height and yLabelGapEnd.
        // yAxisValueGraphGap is added next.
        maxYAxisValueTextWidthResult =
            maxYAxisValueTextWidthResult + yLabelWidthOffset + graphSettings.yLabelGapEnd.toPx()
        /* Y Axis Values Drawing End */

        /* Graph Drawing Start*/
        val totalXOffsetBeforeGraph =
            maxYAxisValueTextWidthResult + graphSettings.yAxisValueGraphGap.toPx()
        // The plot starts half a tick line down, so the top tick label is centred on its top edge.
        val totalYOffsetBeforeGraph =
            yAxisValueMeasure.size.height / 2 + 0f

        val totalGraphWidth = this.size.width - totalXOffsetBeforeGraph
        // Same as totalYAxisValueHeight minus one tick line: the height of the x-axis value row,
        // its gap, the legend row and half a tick line are all removed.
        val totalGraphHeight =
            this.size.height - xAxisValueMeasure.size.height - graphSettings.xAxisValueGraphGap.toPx() - totalBarTypeLabelHeight - yAxisValueMeasure.size.height / 2
        val graphSize = Size(width = totalGraphWidth, height = totalGraphHeight)

        // Pixels per value unit; for example, a 240 px plot over the range 30..-30 gives 4 px per
        // unit.
        val heightRatio = graphSize.height / (maxHeight - minHeight)
        // barGapRatio of the plot width is reserved for gaps, shared equally so each group has
        // half a gap on each side. With width 400, ratio 0.2 and 4 groups: total gap 80, each gap
        // 20, group width 80.
        val totalBarGap = graphSize.width * graphSettings.barGapRatio
        val eachBarGap = totalBarGap / barGroupDataList.size
        val barGroupWidth = (graphSize.width - totalBarGap) / barGroupDataList.size
        var startOffsetForLine = Offset.Zero
        var endOffsetForLine = Offset.Zero

        // The zero line follows the layout: at the plot bottom when every value is >= 0, at the
        // top when every value is negative, and in the middle for mixed signs, because the range
        // there is symmetric.
        if (type == true) {
            startOffsetForLine =
                Offset(
                    totalXOffsetBeforeGraph,
                    totalYOffsetBeforeGraph + totalGraphHeight
                )
            endOffsetForLine =
                Offset(
                    totalXOffsetBeforeGraph + graphSize.width,
                    totalYOffsetBeforeGraph + totalGraphHeight
                )
        }  else if (type == false) {
            startOffsetForLine =
                Offset(
                    totalXOffsetBeforeGraph,
                    totalYOffsetBeforeGraph
                )

            endOffsetForLine =
                Offset(
                    totalXOffsetBeforeGraph + graphSize.width,
                    totalYOffsetBeforeGraph
                )
        }  else {
            startOffsetForLine =
                Offset(
                    totalXOffsetBeforeGraph,
                    totalYOffsetBeforeGraph + (totalGraphHeight) / 2
                )
            endOffsetForLine =
                Offset(
                    totalXOffsetBeforeGraph + graphSize.width,
                    totalYOffsetBeforeGraph + (totalGraphHeight) / 2
                )
        }

        drawLine(
            color = graphSettings.zeroLineColor,
            start = startOffsetForLine,
            end = endOffsetForLine,
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round
        )

        // Bars in a group share the group width equally with no gap between them. The group offset
        // works out to index × (groupWidth + gap) + gap/2, so in the example above group 1 starts
        // 110 px into the plot.
        barGroupDataList.forEachIndexed { index, barGroupData ->
            val eachBarWidth = barGroupWidth / barGroupData.barDataList.size
            val barGroupOffset =
                totalXOffsetBeforeGraph + barGroupWidth * index + eachBarGap * (index + 0.5f)

            barGroupData.barDataList.forEachIndexed { barInsideIndex, barData ->
                val barDataOffset =
                    barGroupOffset + eachBarWidth * barInsideIndex
                val barHeight: Float
                val offsetY: Float

                // Positive-only bars rise from the bottom; negative-only bars hang from the top
                // with height −value × ratio. In mixed mode, positive bars end at the middle line
                // and negative bars start there. For example, value 15 with 4 px per unit on a 240
                // px plot gives height 60 and top 120 − 60 = 60 below the plot top.
                if (type == true) {
                    barHeight = barData.value * heightRatio
                    offsetY = totalYOffsetBeforeGraph + (totalGraphHeight - barHeight)
                } else if (type == false) {
                    barHeight = barData.value * heightRatio * -1
                    offsetY = totalYOffsetBeforeGraph
                } else {
                    barHeight = Math.abs(barData.value) * heightRatio
                    offsetY = totalYOffsetBeforeGraph + if (barData.value >= 0) totalGraphHeight / 2 - barHeight
                        else totalGraphHeight / 2
                }

                // Only the end away from zero is rounded: the top corners for values >= 0 and the
                // bottom corners for negative values. A value of 0 counts as positive.
                val cornerRadius = CornerRadius(x = graphSettings.cornerRoundness.toPx())

                val path = Path().apply {
                    addRoundRect(
                        RoundRect(
                            rect = Rect(
                                offset = Offset(x = barDataOffset, y = offsetY),
                                size = Size(width = eachBarWidth, height = barHeight)
                            ),
                            topLeft = if (barData.value >= 0) cornerRadius else CornerRadius.Zero,
                            topRight = if (barData.value >= 0) cornerRadius else CornerRadius.Zero,
                            bottomRight = if (barData.value >= 0) CornerRadius.Zero else cornerRadius,
                            bottomLeft = if (barData.value >= 0) CornerRadius.Zero else cornerRadius
                        )
                    )
                }


                // The gradient runs over the bar's own extent, fading from the full colour at the
                // tip to transparent at the zero line. For negative bars the tip is at the bottom,
                // so the colour order is reversed.
                if (graphSettings.gradientToZero) {
                    val gradientColor = if (barData.value >= 0)
                        listOf(barData.type.color, Color.Transparent)
                    else
                        listOf(Color.Transparent, barData.type.color)

                    drawPath(
                        path = path,
                        brush = Brush.verticalGradient(
                            colors = gradientColor,
                            startY = offsetY,
                            endY = offsetY + barHeight,
                        )
                    )
                }  else {
                    drawPath(
                        path = path,
                        color = barData.type.color,
                    )
                }
            }

            // Each group's xValue is centred under the group's width and placed xAxisValueGraphGap
            // below the plot, inside the row reserved for it.
            val xValueTextResult = textMeasure.measure(
                text = AnnotatedString(barGroupData.xValue),
                style = graphSettings.xAxisValueStyle,
                softWrap = false,
                maxLines = 1,
            )

            drawText(
                textLayoutResult = xValueTextResult,
                topLeft = Offset(
                    x = barGroupOffset + (barGroupWidth - xValueTextResult.size.width) / 2,
                    y = totalYOffsetBeforeGraph + graphSize.height + graphSettings.xAxisValueGraphGap.toPx()
                )
            )
        }
    }
}
