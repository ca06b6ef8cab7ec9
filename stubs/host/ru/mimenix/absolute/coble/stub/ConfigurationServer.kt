// Stand-in for the configuration server (the real one can't be had here): an okhttp3 MockWebServer on this
// machine that serves the parameter maps of src/main/res/raw by file name.
package ru.mimenix.absolute.coble.stub

import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ConfigurationServer {
	private val server = MockWebServer()

	init {
		server.dispatcher = object : Dispatcher() {
			override fun dispatch(request: RecordedRequest): MockResponse {
				val map = File(MAPS, request.path.orEmpty().removePrefix("/"))
				return if (map.parentFile == MAPS && map.isFile) MockResponse().setBody(Buffer().write(map.readBytes()))
				else MockResponse().setResponseCode(404)
			}
		}
		server.start()
	}

	// The base URL the app's configuration_url setting takes
	val url: String = server.url("/").toString()

	val requestCount: Int get() = server.requestCount

	fun shutdown() = server.shutdown()

	companion object {
		val MAPS = File("src/main/res/raw")
	}
}
