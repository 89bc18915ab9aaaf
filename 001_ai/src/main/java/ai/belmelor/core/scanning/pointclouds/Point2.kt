package ai.belmelor.core.scanning.pointclouds

data class Point2(val x: Float, val y: Float) {
    companion object {
        fun isPointInPolygon(pointX: Float, pointY: Float, polygon: List<Point2>): Boolean {
            // Fewer than three vertices enclose no area.
            if (polygon.size < 3) {
                return false // Not a polygon
            }

            var crossings = 0
            val n = polygon.size

            for (i in 0 until n) {
                val v1 = polygon[i]
                // Wraps to vertex 0 so the closing edge is tested. The half-open y test skips
                // horizontal edges, so the division never divides by zero.
                val v2 = polygon[(i + 1) % n]

                // Check if the horizontal ray from the point crosses the edge (v1, v2)
                if ((v1.y <= pointY && v2.y > pointY) || (v2.y <= pointY && v1.y > pointY)) {
                    // Calculate the x-coordinate of the intersection point
                    val intersectionX = v1.x + (pointY - v1.y) * (v2.x - v1.x) / (v2.y - v1.y)

                    // If the point is to the left of the intersection, increment crossings
                    if (pointX < intersectionX) {
                        crossings++
                    }
                }
            }

            // If the number of crossings is odd, the point is inside
            return crossings % 2 == 1
        }
    }
}
