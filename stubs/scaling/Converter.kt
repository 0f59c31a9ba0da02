// Stand-in for Compose/AndroidX FontScaleConverter (non-linear font scaling internals); only the members DensityWithConverter calls.
package scaling

interface Converter {
    fun toPxValue(value: Float): Float
    fun toSpValue(value: Float): Float
}
