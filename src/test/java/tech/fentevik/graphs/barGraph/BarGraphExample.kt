/*
 * Renders one sample bar graph headless and saves the frame as a PNG. The graph is composed inside
 * an ImageComposeScene, rendered once, encoded, written to disk, and then the scene is closed. The
 * March group has only negative values, so the sample shows bars both above and below zero.
 */
package tech.fentevik.graphs.barGraph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.EncodedImageFormat
import java.io.File

/**
 *
 * Draws an example bar graph of three groups with two bar types, positive and negative values, headless,
 * and writes it as a PNG to the path given as the first argument (bar-graph.png where none is given)
 * */
fun main(args: Array<String>) {
    val sales = BarType(label = "Sales", color = Color(0xFF1E88E5))
    val costs = BarType(label = "Costs", color = Color(0xFFE53935))
    // The scene is 640 by 400 pixels. Because background comes before padding, the white fills the
    // whole scene and the graph sits 16 dp inside it.
    val scene = ImageComposeScene(width = 640, height = 400) {
        BarGraph(
            modifier = Modifier.fillMaxSize().background(Color.White).padding(16.dp),
            barGroupDataList = listOf(
                BarGroupData(xValue = "Jan", barDataList = listOf(BarData(120f, sales), BarData(-80f, costs))),
                BarGroupData(xValue = "Feb", barDataList = listOf(BarData(60f, sales), BarData(-40f, costs))),
                BarGroupData(xValue = "Mar", barDataList = listOf(BarData(-30f, sales), BarData(-100f, costs))),
            ),
            transformValue = { "%.0f k".format(it) },
            yLabel = "Result",
        )
    }
    // With no argument the file is written to the working directory.
    val file = File(args.firstOrNull() ?: "bar-graph.png")
    // PNG encoding returns nullable data, and the !! makes a failed encoding throw instead of
    // writing nothing.
    file.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    scene.close()
    println("Wrote ${file.absolutePath}")
}
