/*
 * Declares how parameters are loaded for a Device through a suspending call and then looked up by
 * group name, subgroup name and parameter id.
 */
package ru.mimenix.absolute.coble.layer.data.param

import ru.mimenix.absolute.coble.model.Device

interface ParamService {
    suspend fun loadParams(device: Device): Boolean
    fun getParamList(groupName: String, subGroupName: String): List<Param>
    fun getParam(groupName: String, subGroupName: String, paramId: Int): Param
    fun getDependsParam(groupName: String, subGroupName: String, paramId: Int): Param
    fun getSubGroupList(groupName: String): List<String>
    fun getGroupList(): List<String>
}
