package tech.fentevik.graphs.barGraph

import androidx.compose.ui.graphics.Color

/**
 *
 * What a bar stands for, each distinct type gets one entry in the legend
 *
 * @param label The text of the legend entry
 * @param color The color of the bars of this type and of the legend dot
 * */
data class BarType(
    val label: String,
    val color: Color,
)
