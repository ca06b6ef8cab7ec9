package ru.mimenix.absolute.coble.layer.data.param

import java.io.Serializable

// Поле параметра: в картах параметров поля пока не задаются
class ParamField : Serializable
