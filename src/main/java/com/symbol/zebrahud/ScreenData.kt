/*
 * Describes one screen, read from JSON, as a frame setting plus widgets placed by percentage
 * rectangles. init() fills any frame settings the JSON left out from a base screen. It then turns
 * each visible widget, in sort order, into four edge percentages. Each edge becomes an index into
 * a shared, deduplicated guideline list, or -1 when it lies on or past the screen border. init()
 * only appends to listWidgets and listGuidelines, so each call adds the entries again.
 */
package com.symbol.zebrahud

class ScreenData {
        /**
         * Gson sets this through reflection even though it is a val; it stays empty when the JSON
         * has no widgets key.
         */
        private val widgets = listOf<Widget>()
        /**
         * Null means the JSON did not set it; init() then takes the base screen's value, or false.
         */
        var showFrame: Boolean? = null
        var frameColor: String? = null

        /**
         * Transient, so Gson neither reads nor writes it; only init() fills it.
         */
        @Transient
        val listWidgets = mutableListOf<WidgetParsed>()

        @Transient
        val listGuidelines = mutableListOf<Guideline>()

        /**
         * The ordinals 0 to 3 index the four slots of the position arrays.
         */
        enum class Pos {
                X, Y, W, H
        }

        data class Widget(
                val visible: Boolean = true,
                val sort: Int = 0,
                val type: WidgetType = WidgetType.TEXT,

                val position: IntArray = intArrayOf(0, 0, 0, 0),
                val positionPoint: IntArray = intArrayOf(0, 0, 0, 0), 
                val data: String = "",

                val lines: Int = 0,
                val color: String = "white",
                val colorBack: String = "",
                val gravity: GravityType = GravityType.CENTER,
                val bold: Boolean = false,
                val imageScale: ImageScale = ImageScale.FIT_CENTER
        )

        /**
         * Each gindex is a slot in listGuidelines, or -1 when that edge is the parent edge.
         */
        data class WidgetParsed(
                val widget: Widget,
                val gindexLeft: Int,
                val gindexRight: Int,
                val gindexTop: Int,
                val gindexBottom: Int,
        )

        /**
         * fraction is derived from percent when not passed, so 25 gives 0.25.
         */
        data class Guideline(
                val percent: Int = 0,
                val vertical: Boolean = true,
                val fraction: Float = percent.toFloat() / 100
        )

        /**
         * base may be null, and then missing frame settings fall back to false and an empty color.
         */
        fun init(base: ScreenData?) {
                if (showFrame == null) {
                        showFrame = base?.showFrame ?: false
                }
                if (frameColor == null) {
                        frameColor = base?.frameColor ?: ""
                }
                /**
                 * Frame defaults are set before this return, so a screen without widgets still
                 * gets them.
                 */
                if (widgets.isEmpty()) return
                /**
                 * sortedBy is stable, so widgets with equal sort keep their JSON order.
                 */
                for (widget in widgets.sortedBy { it.sort }) {
                        if (!widget.visible) continue
                        // positionPoint is a center point with size; it wins over position when set
                        val usePoint = (widget.positionPoint[Pos.X.ordinal] + widget.positionPoint[Pos.Y.ordinal] + widget.positionPoint[Pos.W.ordinal] + widget.positionPoint[Pos.H.ordinal]) > 0
                        // Holds the left, top, right, bottom edges in the X, Y, W, H slots. Point
                        // (50, 50, 20, 10) gives 40, 45, 60, 55.
                        val position = intArrayOf(
                                if(usePoint) widget.positionPoint[Pos.X.ordinal] - widget.positionPoint[Pos.W.ordinal] / 2 else widget.position[Pos.X.ordinal],
                                if(usePoint) widget.positionPoint[Pos.Y.ordinal] - widget.positionPoint[Pos.H.ordinal] / 2 else widget.position[Pos.Y.ordinal],
                                if(usePoint) widget.positionPoint[Pos.X.ordinal] + if(usePoint) widget.positionPoint[Pos.W.ordinal] / 2 else widget.position[Pos.W.ordinal] else widget.position[Pos.X.ordinal] + widget.position[Pos.W.ordinal],
                                if(usePoint) widget.positionPoint[Pos.Y.ordinal] + if(usePoint) widget.positionPoint[Pos.H.ordinal] / 2 else widget.position[Pos.H.ordinal] else widget.position[Pos.Y.ordinal] + widget.position[Pos.H.ordinal],
                        )
                        // An all-zero rectangle, such as the default (0, 0, 0, 0), sums to 0, and
                        // the widget is dropped.
                        if (position.sum() > 0) {
                                listWidgets.add(WidgetParsed(
                                        widget,
                                        addGuideline(position[Pos.X.ordinal], true),
                                        addGuideline(position[Pos.W.ordinal], true),
                                        addGuideline(position[Pos.Y.ordinal], false),
                                        addGuideline(position[Pos.H.ordinal], false),
                                ))
                        }
                }
        }

        /**
         * Returns the index of an existing guideline with the same percent and orientation, or
         * appends a new one. For example, two widgets sharing a left edge at 30 both get index 0.
         */
        private fun addGuideline(percent: Int, vertical: Boolean): Int {
                // 0, 100 and any value outside 1..99 need no guideline, because the edge sits on
                // the parent's border.
                return if (percent in 1..99) {
                        listGuidelines.forEachIndexed { index, guideline ->
                                if (guideline.percent == percent && guideline.vertical == vertical) {
                                        return index
                                }
                        }
                        listGuidelines.add(Guideline(percent, vertical))
                        // The guideline just appended is the last one, so its index is lastIndex.
                        listGuidelines.lastIndex
                } else {
                        -1 // GUIDELINE_MATCH_PARENT
                }
        }
}
