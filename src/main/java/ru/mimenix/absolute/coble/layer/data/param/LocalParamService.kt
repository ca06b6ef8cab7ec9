/*
 * Loads a device's parameter tree from a bundled YAML resource chosen by device name, then indexes
 * it for lookup by group, subgroup and parameter id. loadParams must run first: it rebuilds two
 * parallel nested maps, one for ordinary parameters and one for parameters flagged as dependent.
 * The getters then read those maps with non-null assertions, so an unknown name or id throws. A
 * companion object holds one shared instance, created on the first call to init.
 */
package ru.mimenix.absolute.coble.layer.data.param

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.mimenix.absolute.coble.R
import ru.mimenix.absolute.coble.model.Device

class LocalParamService(private val ctx: Context) : ParamService {

    /**
     * Maps group name to subgroup name to parameter id to parameter, for parameters whose depends
     * flag is not true. mutableMapOf keeps insertion order, so listings follow the YAML order.
     */
    private val paramMap = mutableMapOf<String, MutableMap<String, MutableMap<Int, Param>>>()
    /**
     * Same shape as paramMap but holds only parameters with depends set to true. Every subgroup
     * gets an entry here even when it is empty.
     */
    private val dependsParamMap = mutableMapOf<String, MutableMap<String, MutableMap<Int, Param>>>()
    private val mapper: ObjectMapper = ObjectMapper(YAMLFactory())
        .registerKotlinModule()

    /**
     * Runs on the IO dispatcher. For an unrecognised device name it returns false, but both maps
     * have already been cleared by then.
     */
    override suspend fun loadParams(device: Device): Boolean = withContext(Dispatchers.IO) {
        paramMap.clear()
        dependsParamMap.clear()

        // The name is trimmed and lowercased before matching, so " Vega S " selects the same
        // resource as "vega s".
        val inputStream = when (device.name.trim().lowercase()) {
            "vega l" -> ctx.resources.openRawResource(R.raw.lbeacon_params)
            "vega s" -> ctx.resources.openRawResource(R.raw.sbeacon_params)
            "vega th" -> ctx.resources.openRawResource(R.raw.thbeacon_params)
            "vega stab" -> ctx.resources.openRawResource(R.raw.tab_params)
            "vega lm-210" -> ctx.resources.openRawResource(R.raw.lm210_params)
            "vega lm-211" -> ctx.resources.openRawResource(R.raw.lm211_params)
            "vega sbadge" -> ctx.resources.openRawResource(R.raw.sbadge_params)
            else -> return@withContext false
        }
        // Jackson parse errors propagate to the caller. A null groups, subgroups or params list,
        // or a null group name, subgroup name or id, fails at the !! assertions below.
        val paramGroups: Groups = mapper.readValue(inputStream, Groups::class.java)

        paramGroups.groups!!.forEach { group ->
            val subgroupMap = mutableMapOf<String, MutableMap<Int, Param>>()
            val dependsSubGroupMap = mutableMapOf<String, MutableMap<Int, Param>>()

            group.subgroups!!.forEach { subgroup ->
                val depParamMap = mutableMapOf<Int, Param>()
                // This local shadows the field of the same name. Inside this loop paramMap means
                // the subgroup's own map, and the field is reached again only after the loop.
                val paramMap = mutableMapOf<Int, Param>()

                subgroup.params!!.forEach { param ->
                    // A parameter is disabled if it or any enclosing subgroup/group is disabled
                    param.disabled = param.disabled == true || subgroup.disabled == true || group.disabled == true

                    // Each parameter lands in exactly one of the two maps. A repeated id within a
                    // subgroup overwrites the earlier entry.
                    if (param.depends == true) {
                        depParamMap[param.id!!] = param
                    } else {
                        paramMap[param.id!!] = param
                    }
                }
                subgroupMap[subgroup.subgroup!!] = paramMap
                dependsSubGroupMap[subgroup.subgroup!!] = depParamMap
            }
            // A repeated group name replaces the earlier group's whole subgroup map, in both
            // indexes.
            paramMap[group.group!!] = subgroupMap
            dependsParamMap[group.group!!] = dependsSubGroupMap
        }

        true
    }

    /**
     * A group is listed even when all its parameters are dependent, because both maps get a key
     * for every group.
     */
    override fun getGroupList(): List<String> = paramMap.keys.toList()

    override fun getSubGroupList(groupName: String): List<String> =
        paramMap[groupName]!!.keys.toList()

    override fun getParamList(groupName: String, subGroupName: String): List<Param> =
        paramMap[groupName]!![subGroupName]!!.values.toList()

    /**
     * Throws NullPointerException when any level is missing, including for an id that was stored
     * as dependent.
     */
    override fun getParam(groupName: String, subGroupName: String, paramId: Int): Param =
        paramMap[groupName]!![subGroupName]!![paramId]!!

    override fun getDependsParam(groupName: String, subGroupName: String, paramId: Int): Param =
        dependsParamMap[groupName]!![subGroupName]!![paramId]!!

    companion object {
        /**
         * Null until init runs. A later init with another context keeps the first instance.
         */
        var instance: ParamService? = null

        fun init(ctx: Context) {
            if (instance == null) {
                instance = LocalParamService(ctx)
            }
        }
    }
}
