/*
 * Typed contact attribute values. Each kind except the geo one wraps a single read-only value.
 */
package app.consent.attributes

import java.util.Date

/**
 * A contact attribute; AttributeJsonCodec writes each kind to JSON.
 */
interface Attribute

class StringAttribute(val value: String) : Attribute

class NumericAttribute(val value: Number) : Attribute

class BooleanAttribute(val value: Boolean) : Attribute

class ArrayAttribute(val value: Array<String>) : Attribute

class DateAttribute(val value: Date) : Attribute

/**
 * Every address part is optional and mutable, so an instance is filled field by field after
 * construction.
 */
class GeoAttribute : Attribute {
    var streetAddress: String? = null
    var streetAddress2: String? = null
    var postalCode: String? = null
    var country: String? = null
    var state: String? = null
    var city: String? = null
    var timezone: String? = null
}
