package ru.mimenix.absolute.coble.layer.data.param

import java.io.Serializable

// Возможные значения параметра, который представлен в виде перечисления
data class ParamValue(
    var value: Int?,
    var name : String?,
    val show : Int?,
) : Serializable
