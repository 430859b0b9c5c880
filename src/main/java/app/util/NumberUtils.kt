package app.util

object NumberUtils {
    /** 0.0, which a cursor gives for NULL, stands for no value. */
    fun toNullableDouble(value: Double): Double? = if (value == 0.0) null else value
}
