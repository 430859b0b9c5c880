/*
 * Converts contact attributes between typed Attribute objects and JSON. parseAttributes picks an
 * attribute type from each value's JSON type, and attributesToJson does the reverse, writing geo
 * attributes as nested objects through geoToJson that parseGeoAttribute reads back. parseStringMap
 * and parseArray read plain string maps and single arrays out of a JSON object string.
 */
package app.util

import app.consent.attributes.ArrayAttribute
import app.consent.attributes.Attribute
import app.consent.attributes.BooleanAttribute
import app.consent.attributes.DateAttribute
import app.consent.attributes.GeoAttribute
import app.consent.attributes.NumericAttribute
import app.consent.attributes.StringAttribute
import org.json.JSONArray
import org.json.JSONObject

object AttributeJsonCodec {
    fun parseAttributes(attrJson: String?): Map<String, Attribute>? {
        if (attrJson == null) return null

        val attributes = HashMap<String, Attribute>()
        try {
            val json = JSONObject(attrJson)
            // names() is null for an empty object, which leaves the map empty.
            val keys = json.names()

            keys?.let {
                for (i in 0 until keys.length()) {
                    val key = keys.getString(i)
                    val attr = json.opt(key)

                    // The attribute type follows the runtime type org.json gives the value:
                    // strings, doubles, ints, booleans, nested objects and arrays each map to
                    // their own attribute class.
                    val attribute = when (attr) {
                        is String -> StringAttribute(attr)
                        is Double -> NumericAttribute(attr)
                        is Int -> NumericAttribute(attr)
                        is Boolean -> BooleanAttribute(attr)
                        is DateAttribute -> DateAttribute(ContactValidator.parseDate(json.opt(key) as String))
                        // A nested object is a geo attribute, as attributesToJson writes it.
                        is JSONObject -> parseGeoAttribute(attr)
                        is JSONArray -> {
                            val array = mutableListOf<String>()
                            // Elements are read as strings, so a parsed array always becomes a
                            // string-array attribute.
                            for (j in 0 until attr.length()) {
                                array.add(attr.getString(j))
                            }
                            ArrayAttribute(array.toTypedArray())
                        }
                        else -> StringAttribute(attr as String)
                    }

                    attributes[key] = attribute
                }
            }
        } catch (e: Exception) {
            // A parse failure is only printed; keys read before it stay in the returned map.
            e.printStackTrace()
        }

        return attributes.toMap()
    }

    fun parseStringMap(attrJson: String?): Map<String, String>? {
        if (attrJson == null) return null

        val attributes = HashMap<String, String>()
        try {
            val json = JSONObject(attrJson)
            val keys = json.names()

            keys?.let {
                for (i in 0 until keys.length()) {
                    val key = keys.getString(i)
                    // A value that is not a string throws here, is caught below, and leaves only
                    // the keys read before it.
                    attributes[key] = json.opt(key) as String
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return attributes
    }


    fun parseArray(attrJson: String?, arrayKey: String): List<Any>? {
        if (attrJson == null) return null

        // There is no try here, so malformed JSON throws to the caller, while a missing or
        // non-array key gives null; elements keep their raw org.json types.
        return JSONObject(attrJson).optJSONArray(arrayKey)?.let { jsonArray ->
            val list = ArrayList<Any>()
            for (i in 0 until jsonArray.length()) {
                list.add(jsonArray[i])
            }
            list.toList()
        }
    }

    fun parseGeoAttribute(jsonObject: JSONObject?): GeoAttribute {
        return GeoAttribute().apply {
            // A null object yields an empty GeoAttribute; only keys present in the JSON are
            // copied, with tz filling timezone.
            jsonObject?.let { json ->
                if (json.has("street_address")) streetAddress = json.getString("street_address")
                if (json.has("street_address2")) streetAddress2 = json.getString("street_address2")
                if (json.has("postal_code")) postalCode = json.getString("postal_code")
                if (json.has("country")) country = json.getString("country")
                if (json.has("state")) state = json.getString("state")
                if (json.has("city")) city = json.getString("city")
                if (json.has("tz")) timezone = json.getString("tz")
            }
        }
    }

    /**
     * Writes the same keys parseGeoAttribute reads; org.json's put removes a key whose value is
     * null, so null fields are left out.
     */
    fun geoToJson(geo: GeoAttribute): JSONObject =
            JSONObject().apply {
                put("street_address", geo.streetAddress)
                put("street_address2", geo.streetAddress2)
                put("postal_code", geo.postalCode)
                put("country", geo.country)
                put("state", geo.state)
                put("city", geo.city)
                put("tz", geo.timezone)
            }

    fun attributesToJson(attributes: Map<String, Attribute>): JSONObject {
        return JSONObject().apply {
            attributes.forEach {
                // Entries with an empty key are skipped; return@forEach moves on to the next
                // entry.
                if (it.key.isEmpty()) return@forEach
                // Arrays become JSON arrays, dates the value from ContactValidator.formatDate, and
                // geo attributes nested objects, which parseAttributes turns back into
                // GeoAttribute.
                val value: Any = when (val attribute = it.value) {
                    is StringAttribute -> attribute.value
                    is BooleanAttribute -> attribute.value
                    is NumericAttribute -> attribute.value
                    is ArrayAttribute -> JSONArray().apply { attribute.value.forEach { item -> put(item) } }
                    is DateAttribute -> ContactValidator.formatDate(attribute.value)
                    is GeoAttribute -> geoToJson(attribute)
                    else -> (attribute as StringAttribute).value
                }
                put(it.key, value)
            }
        }
    }
}
