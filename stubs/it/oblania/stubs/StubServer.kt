/*
 * Stand-in for the outside services the app calls (see README): one local HTTP server in the same
 * JVM as the start or the tests. With the nomad.server setting pointing at it, the app's request for
 * https://HOST/PATH arrives here as /HOST/PATH and goes to the stand-in registered for HOST.
 */
package it.oblania.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** One outside service: answers the requests for its host, with the path after the host. */
interface StubService {
    val host: String
    fun answer(request: RecordedRequest, path: String): MockResponse
}

object StubServer {
    /** Every stand-in of stubs/. */
    private val services: List<StubService> = listOf(CloudStub, RouteStub, FuelStub.Mimit, FuelStub.National)
    private var server: MockWebServer? = null

    /** Starts the server once and points the app's nomad.server setting at it; returns its address. */
    @Synchronized
    fun start(): String {
        val running = server ?: MockWebServer().also { web ->
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.path.orEmpty().removePrefix("/")
                    val host = path.substringBefore('/')
                    val service = services.firstOrNull { it.host == host } ?: return MockResponse().setResponseCode(404)
                    return service.answer(request, "/" + path.substringAfter('/', ""))
                }
            }
            web.start()
            server = web
        }
        val address = running.url("/").toString().removeSuffix("/")
        System.setProperty("nomad.server", address)
        return address
    }
}
