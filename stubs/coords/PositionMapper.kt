// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose ui's PositionCalculator (screen to local position).
package coords

interface PositionMapper {
    fun convertPosition(positionOnScreen: Long): Long
}
