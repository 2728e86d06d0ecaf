/*
 * Checks BarGraph by rendering it headless into small pixel maps and measuring where pixels of
 * exact colors land. Each test builds its groups with group, draws them through render, and finds
 * bars, legend dots and the zero line with box and rowOf, searching only the row band it needs.
 * assertNear compares positions and sizes with a 3 pixel tolerance.
 */
package tech.fentevik.graphs.barGraph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

private const val WIDTH = 400
private const val HEIGHT = 300
/**
 * Bars are searched only above the bottom 45 rows, which here means rows 0 to 254, so legend dots
 * of the same colors are never counted as bars.
 */
private val BARS = 0 until HEIGHT - 45
/**
 * The bottom 22 rows, 278 to 299, where the tests expect the legend dots.
 */
private val LEGEND = HEIGHT - 22 until HEIGHT
private val RED = BarType(label = "Red", color = Color.Red)
private val BLUE = BarType(label = "Blue", color = Color.Blue)
/**
 * render uses this color for the zero line by default, so rowOf can find the zero line by its
 * pixels.
 */
private val GREEN = Color(0xFF00A000)

class BarGraphTest {

    @Test
    fun positiveBarsStandOnTheBottomZeroLineInProportion() {
        val image = render(group(BarData(100f, RED)), group(BarData(50f, BLUE)))
        val zeroY = image.rowOf(GREEN)
        val red = image.box(BARS) { it == Color.Red }!!
        val blue = image.box(BARS) { it == Color.Blue }!!
        assertTrue(red.right < blue.left, "bars in group order")
        assertNear(zeroY, red.bottom)
        assertNear(zeroY, blue.bottom)
        // With values 100 and 50, the red bar should be twice as tall as the blue bar, within the
        // tolerance.
        assertNear(red.height, 2 * blue.height)
        // BARS.last / 2 is 127. When every value is positive, a bar for the largest value that is
        // taller than half the plot puts the zero line near the bottom.
        assertTrue(red.height > BARS.last / 2, "the zero line is at the bottom of the plot")
    }

    @Test
    fun groupedBarsStandSideBySideWithOneLegendDotPerType() {
        val image = render(group(BarData(40f, RED), BarData(80f, BLUE)), group(BarData(60f, RED), BarData(20f, BLUE)))
        val red = image.box(BARS) { it == Color.Red }!!
        val blue = image.box(BARS) { it == Color.Blue }!!
        assertTrue(red.left < blue.left, "red before blue inside a group")
        assertNear(red.bottom, blue.bottom)
        val redDot = image.box(LEGEND) { it == Color.Red }!!
        val blueDot = image.box(LEGEND) { it == Color.Blue }!!
        // Red is seen first, so its legend dot must come first even though it appears in two
        // groups.
        assertTrue(redDot.right < blueDot.left, "legend in the order first seen")
        // A roughly square bounding box shows that the legend marker is a dot, not a bar.
        assertNear(redDot.width, redDot.height)
    }

    @Test
    fun negativeBarsHangFromTheTopZeroLine() {
        val image = render(group(BarData(-100f, RED)), group(BarData(-50f, BLUE)))
        val zeroY = image.rowOf(GREEN)
        val red = image.box(BARS) { it == Color.Red }!!
        val blue = image.box(BARS) { it == Color.Blue }!!
        assertNear(zeroY, red.top)
        assertNear(zeroY, blue.top)
        // With values -100 and -50, the heights keep a 2 to 1 ratio when the bars hang down.
        assertNear(red.height, 2 * blue.height)
        assertTrue(red.height > BARS.last / 2, "the longest bar reaches the bottom of the plot")
    }

    @Test
    fun mixedBarsRiseAndFallFromTheMiddleZeroLine() {
        // A single group with 60 and -30 puts the zero line between the top and bottom of the
        // plot.
        val image = render(group(BarData(60f, RED), BarData(-30f, BLUE)))
        val zeroY = image.rowOf(GREEN)
        val red = image.box(BARS) { it == Color.Red }!!
        val blue = image.box(BARS) { it == Color.Blue }!!
        assertNear(zeroY, red.bottom)
        assertNear(zeroY, blue.top)
        assertNear(red.height, 2 * blue.height)
    }

    @Test
    fun yAxisValuesGoFromTheTopDownAndTheYLabelMovesThePlot() {
        // Collects every value that BarGraph passes to transformValue. The first five are taken as
        // the y-axis values, because the default yAxisValueCount is 5.
        fun yValues(vararg values: Float): List<Float> {
            val handed = mutableListOf<Float>()
            render(group(*values.map { BarData(it, RED) }.toTypedArray()), transformValue = { handed += it; "" })
            return handed.take(5)
        }
        // For 0 to 100 the step is 25, from the top down. For -30 to 60 the axis is symmetric, 60
        // to -60 in steps of 30. For -40 to -10 it runs from 0 to -40 in steps of 10.
        assertEquals(listOf(100f, 75f, 50f, 25f, 0f), yValues(0f, 100f))
        assertEquals(listOf(60f, 30f, 0f, -30f, -60f), yValues(-30f, 60f))
        assertEquals(listOf(0f, -10f, -20f, -30f, -40f), yValues(-40f, -10f))

        val withoutLabel = render(group(BarData(10f, RED))).box(BARS) { it == Color.Red }!!
        val withLabel = render(group(BarData(10f, RED)), yLabel = "Value").box(BARS) { it == Color.Red }!!
        // Adding a y label must push the bars more than 5 pixels to the right.
        assertTrue(withLabel.left > withoutLabel.left + 5)
    }

    @Test
    fun gradientIsOpaqueAwayFromTheZeroLine() {
        val image = render(
            group(BarData(100f, RED), BarData(-100f, BLUE)),
            settings = GraphSettings(zeroLineColor = GREEN, gradientToZero = true),
        )
        // Gradient pixels are not exactly Red or Blue, so bars are found by how much one channel
        // exceeds another.
        val red = image.box(BARS) { it.red - it.green > 0.05f }!!
        val blue = image.box(BARS) { it.blue - it.red > 0.05f }!!
        val redX = (red.left + red.right) / 2
        // On white, a bar fading toward transparent gains green. So less green near the top, far
        // from zero, means the red bar is more opaque there than near the zero line.
        assertTrue(image[redX, red.top + 3].green < image[redX, red.bottom - 5].green)
        val blueX = (blue.left + blue.right) / 2
        // The blue bar hangs down, so its far end is the bottom. There it must have less red, and
        // so less white, than near the zero line.
        assertTrue(image[blueX, blue.bottom - 3].red < image[blueX, blue.top + 5].red)

        val short = render(group(BarData(100f, RED), BarData(10f, BLUE)), settings = GraphSettings(gradientToZero = true))
        val shortBlue = short.box(BARS) { it.blue - it.red > 0.05f }!!
        // A bar of 10 next to 100 must still be nearly pure blue at its far end, with red below
        // 0.2.
        assertTrue(short[(shortBlue.left + shortBlue.right) / 2, shortBlue.top + 1].red < 0.2f, "a short bar is solid at its far end")
    }

    @Test
    fun barGapRatioAndCornerRoundnessShapeTheBars() {
        fun redBar(settings: GraphSettings) =
            render(group(BarData(10f, RED)), group(BarData(20f, BLUE)), settings = settings).box(BARS) { it == Color.Red }!!
        // Raising barGapRatio from 0.2 to 0.6 must narrow the bar by more than 20 pixels.
        assertTrue(redBar(GraphSettings(barGapRatio = 0.6f)).width < redBar(GraphSettings(barGapRatio = 0.2f)).width - 20)

        val rounded = render(group(BarData(10f, RED)), settings = GraphSettings(cornerRoundness = 12.dp))
        val bar = rounded.box(BARS) { it == Color.Red }!!
        // The 12 dp rounded top corner leaves background at the inset pixel. The end at the zero
        // line stays square and fully red.
        assertTrue(rounded[bar.left + 2, bar.top + 2] != Color.Red)
        assertTrue(rounded[bar.left + 2, bar.bottom - 2] == Color.Red)
    }

    @Test
    fun emptyListDrawsTheZeroLineAndYValues() {
        val handed = mutableListOf<Float>()
        val image = render(transformValue = { handed += it; it.toString() })
        // With no groups, the zero line must still span more than half the width, and all five y
        // values must be 0.
        assertTrue(image.box(0 until HEIGHT) { it == GREEN }!!.width > WIDTH / 2)
        assertEquals(List(5) { 0f }, handed.take(5))
    }

    @Test
    fun legendEntriesDoNotOverlapWhenALaterLabelIsShorter() {
        val alpha = BarType(label = "Alpha", color = Color.Blue)
        val b = BarType(label = "B", color = Color.Red)
        // Measured with Alpha alone: the distance from its dot to the right edge of the image.
        val alphaEntryWidth = WIDTH - render(group(BarData(1f, alpha))).box(LEGEND) { it == Color.Blue }!!.left
        val image = render(group(BarData(1f, alpha), BarData(2f, b)))
        val blueDot = image.box(LEGEND) { it == Color.Blue }!!
        val redDot = image.box(LEGEND) { it == Color.Red }!!
        // When the shorter label B follows, its dot must still start at least that far right of
        // the Alpha dot.
        assertTrue(redDot.left - blueDot.left >= alphaEntryWidth, "the red entry starts after the Alpha entry")
    }
}

/**
 * Every group gets the same x label, because the tests only look at bar pixels.
 */
private fun group(vararg bars: BarData) = BarGroupData(xValue = "x", barDataList = bars.toList())

/** Draws [groups] through BarGraph on white, headless, and returns its pixels. */
private fun render(
    vararg groups: BarGroupData,
    settings: GraphSettings = GraphSettings(zeroLineColor = GREEN),
    yLabel: String? = null,
    transformValue: (Float) -> String = { it.toString() },
): PixelMap {
    val scene = ImageComposeScene(width = WIDTH, height = HEIGHT) {
        BarGraph(
            modifier = Modifier.fillMaxSize().background(Color.White),
            barGroupDataList = groups.toList(),
            graphSettings = settings,
            transformValue = transformValue,
            yLabel = yLabel,
        )
    }
    // The finally block closes the scene even when rendering or conversion throws.
    try {
        return scene.render().toComposeImageBitmap().toPixelMap()
    } finally {
        scene.close()
    }
}

/** The bounding box of the pixels in [rows] that [match], or null where none do. */
private fun PixelMap.box(rows: IntRange, match: (Color) -> Boolean): IntRect? {
    // Scans every pixel in the band and collects (x, y) pairs that match, so the cost grows with
    // the rows times the width.
    val found = rows.flatMap { y -> (0 until width).filter { x -> match(this[x, y]) }.map { x -> x to y } }
    if (found.isEmpty()) return null
    // The right and bottom edges are the last matching pixel, inclusive. A bar 10 pixels wide
    // therefore gives width 9.
    return IntRect(found.minOf { it.first }, found.minOf { it.second }, found.maxOf { it.first }, found.maxOf { it.second })
}

/** The row with the most pixels of [color]: a horizontal line drawn in it. */
private fun PixelMap.rowOf(color: Color): Int = (0 until height).maxBy { y -> (0 until width).count { x -> this[x, y] == color } }

/**
 * Allows up to 3 pixels either way, so edges softened or rounded by a pixel or two still pass.
 */
private fun assertNear(expected: Int, actual: Int) = assertTrue(abs(expected - actual) <= 3, "expected about $expected, was $actual")
