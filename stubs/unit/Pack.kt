// Stand-in for Compose ui-unit's internal pack(unitType, value) that builds a TextUnit.
package unit

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType

fun pack(unitType: Long, value: Float): TextUnit = TextUnit(value, TextUnitType(unitType))
