/*
 * Loads the parameter description for a device from YAML and answers lookups from it. loadParams
 * picks a file from the device name and fetches it through Retrofit. On success it caches the
 * bytes in app-private storage; on failure it falls back to that cached copy and then to a bundled
 * raw resource. The parsed groups are split into two nested maps keyed by group, subgroup and
 * param id: one for ordinary params and one for params marked depends. The getters read only these
 * maps, so loadParams must have returned true before they are called.
 */
package ru.mimenix.absolute.coble.layer.data.param

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.await
import ru.mimenix.absolute.coble.R
import ru.mimenix.absolute.coble.model.Device

class WebParamService(
    private val ctx: Context
) : ParamService {

    /**
     * The base URL is read from shared preferences once, at construction, so changing the
     * preference later does not affect this instance; Retrofit rejects a base URL without a
     * trailing slash.
     */
    private val configurationService =
        Retrofit.Builder()
            .baseUrl(
                ctx.getSharedPreferences(ctx.getString(R.string.settings_file_key), Context.MODE_PRIVATE)
                    .getString("configuration_url", "https://configuration.example/")!!
            )
            .build()
            .create(ConfigurationWebService::class.java)

    /**
     * Group name to subgroup name to param id to Param, holding only params whose depends flag is
     * not true.
     */
    private val paramMap = mutableMapOf<String, MutableMap<String, MutableMap<Int, Param>>>()

    private val dependsParamMap = mutableMapOf<String, MutableMap<String, MutableMap<Int, Param>>>()

    private val mapper = ObjectMapper(YAMLFactory()).registerKotlinModule()

    override suspend fun loadParams(device: Device): Boolean {
        return withContext(Dispatchers.IO) {

            // Both maps are emptied before the device name is checked, so an unsupported device
            // leaves the service with no params.
            paramMap.clear()

            dependsParamMap.clear()

            // Matching ignores case and surrounding spaces: " VEGA L " becomes "vega l" and
            // selects lbeacon_params.yaml. Any other name returns false.
            val fileName = when (device.name.trim().lowercase()) {
                "vega l" -> "lbeacon_params.yaml"
                "vega s" -> "sbeacon_params.yaml"
                "vega th" -> "thbeacon_params.yaml"
                "vega stab" -> "tab_params.yaml"
                "vega lm-210" -> "lm210_params.yaml"
                "vega lm-211" -> "lm211_params.yaml"
                "vega sbadge" -> "sbadge_params.yaml"

                else -> return@withContext false
            }

            // Download the configuration and cache it; on failure use the cached copy, then the bundled one
            val paramBytes = try {

                val response = configurationService.getConfiguration(fileName).await()

                val bytes = response.bytes()

                // The cached copy is replaced only after a download succeeds, so a failed download
                // keeps the last good file.
                ctx.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                    it.write(bytes)
                }

                bytes

            } catch (e: Exception) {
                try {
                    ctx.openFileInput(fileName).use { it.readBytes() }
                } catch (e: Exception) {

                    // This table mirrors the file-name table above, so a device added to one must
                    // also be added to the other.
                    val resourceId = when (device.name.trim().lowercase()) {
                        "vega l" -> R.raw.lbeacon_params
                        "vega s" -> R.raw.sbeacon_params
                        "vega th" -> R.raw.thbeacon_params
                        "vega stab" -> R.raw.tab_params
                        "vega lm-210" -> R.raw.lm210_params
                        "vega lm-211" -> R.raw.lm211_params
                        "vega sbadge" -> R.raw.sbadge_params
                        else -> return@withContext false
                    }

                    ctx.resources.openRawResource(resourceId).use { it.readBytes() }
                }
            }



            val paramGroups = mapper.readValue(paramBytes, Groups::class.java)

            for (group in paramGroups.groups!!) {

                val subgroupMap = mutableMapOf<String, MutableMap<Int, Param>>()

                val dependsSubGroupMap = mutableMapOf<String, MutableMap<Int, Param>>()

                for (subgroup in group.subgroups!!) {

                    val depParamMap = mutableMapOf<Int, Param>()

                    val paramMap = mutableMapOf<Int, Param>()

                    for (param in subgroup.params!!) {

                        // A missing flag counts as false, and any disabled level disables the
                        // param. For example, a param with no flag in a disabled subgroup becomes
                        // disabled.
                        param.disabled = listOf(
                            param.disabled ?: false,
                            subgroup.disabled ?: false,
                            group.disabled ?: false
                        ).any { it }

                        // Dependent params are stored only in dependsParamMap, so getParam cannot
                        // find them and getDependsParam must be used instead.
                        if (param.depends == true) {
                            // If two params in a subgroup share an id, the later one replaces the
                            // earlier one.
                            depParamMap[param.id!!] = param
                            continue
                        }

                        paramMap[param.id!!] = param
                    }

                    // Every subgroup gets an entry in both maps, even when that entry is empty.
                    subgroupMap[subgroup.subgroup!!] = paramMap
                    dependsSubGroupMap[subgroup.subgroup!!] = depParamMap

                }

                this@WebParamService.paramMap[group.group!!] = subgroupMap
                dependsParamMap[group.group!!] = dependsSubGroupMap

            }

            return@withContext true
        }
    }

    override fun getGroupList(): List<String> {
        return paramMap.keys.toList()
    }

    override fun getSubGroupList(groupName: String): List<String> {
        // An unknown group name throws NullPointerException through the !! operator, and the
        // getters below behave the same way for unknown keys.
        return paramMap[groupName]!!.keys.toList()
    }

    override fun getParamList(groupName: String, subGroupName: String): List<Param> {
        return paramMap[groupName]!![subGroupName]!!.values.toList()
    }

    override fun getParam(groupName: String, subGroupName: String, paramId: Int): Param {
        return paramMap[groupName]!![subGroupName]!![paramId]!!
    }

    override fun getDependsParam(groupName: String, subGroupName: String, paramId: Int): Param {
        return dependsParamMap[groupName]!![subGroupName]!![paramId]!!
    }

    companion object {

        /**
         * Stays null until init runs, and later init calls keep the first instance and its
         * context.
         */
        var instance: ParamService? = null

        fun init(ctx: Context) {
            if (instance == null) {
                instance = WebParamService(ctx)
            }
        }
    }
}
