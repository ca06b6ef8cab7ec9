package ru.mimenix.absolute.coble.layer.data.param

import android.util.Log

import java.io.Serializable
import java.util.NoSuchElementException

// Все параметры могут подгружаться с устройства
data class Param (
    var id: Int? = null, // adr param
    var name: String? = null,
    var size: Int? = null, // bit
    var type: String? = null, // enum, number
    var values: MutableList<ParamValue>? = null,
    var from: Int? = null, // От какого значения параметра
    var to: Int? = null, // До какого значения параметра
    var fields: MutableList<ParamField>? = null,
    var disabled: Boolean? = null,
    var depends: Boolean? = null,
    var format: String? = null, // '.##'
    var factor: Int? = null,
    var precision: Int? = null,
    var signed: Boolean? = null,
) : Serializable {
    // Преобразование параметра из энама в строку
    fun getParamNameByValue(value: Int, rawValue: Int): String {
        // With no values list both numbers are still shown, e.g. value 3, raw 12 gives "3(12)".
        if (values == null) return "$value($rawValue)"
        // A match on either the converted or the raw value counts; the first match in list order
        // wins.
        values!!.find { it.value == value || it.value == rawValue }?.let {
            // Throws if the matching entry has no name.
            return it.name!!
        } ?: run {
            Log.w("CoBLE", "Wrong value: $value. Required: $values")
            return "unknown value ($value, $rawValue)"
        }
    }

    // Преобразование параметра из строки в энам
    fun getParamValueByName(name: String): Int {
        // Unlike the lookup by value, a null values list throws here instead of falling back.
        values!!.forEach {
            if (it.name == name) {
                return it.value!!
            }
        }
        // Thrown when no entry has this name.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
