/*
 * Keeps a reconnecting WebSocket subscription to a Phoenix-style realtime channel for one owner
 * and calls changed whenever the channel reports a change. start launches a single loop that
 * fetches credentials, opens the socket and sends a join on open. It then runs a heartbeat and a
 * token renewal alongside a wait for the join reply and the close. Listener callbacks run on
 * OkHttp threads and signal the loop through the joined and closed deferreds. connection reports
 * true after each join and false when each attempt ends.
 */
package it.oblania.app

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class NomadRealtime(
  private val scope: CoroutineScope,
  private val credentials: suspend () -> RealtimeCredentials,
  private val changed: () -> Unit,
  private val connection: (Boolean) -> Unit,
  private val client: OkHttpClient = sharedClient
) {
  private var job: Job? = null

  /**
   * This does nothing while a loop is running. Calling it after stop launches a fresh loop.
   */
  fun start() {
    if (job?.isActive == true) return
    job = scope.launch {
      // Each retry doubles the delay, giving 1s, 2s, 4s, 8s, 16s and then a 30s cap. A successful
      // join resets it to 1s.
      var backoff = 1_000L
      while (isActive) {
        var socket: WebSocket? = null
        try {
          val value = withContext(Dispatchers.IO) { credentials() }
          val topic = "realtime:nomad-${value.owner}"
          val joined = CompletableDeferred<Unit>()
          val closed = CompletableDeferred<Unit>()
          val reference = AtomicLong(1)
          // This is captured so that listener callbacks can ignore events that arrive after this
          // attempt has been cancelled.
          val active = coroutineContext
          val url = value.url.replaceFirst("https://", "wss://") +
            "/realtime/v1/websocket?apikey=${
              URLEncoder.encode(
                value.key,
                "UTF-8"
              )
            }&vsn=1.0.0"
          val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
              if (active.isActive) webSocket.send(NomadRealtimeProtocol.join(value)) else webSocket.cancel()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
              if (!active.isActive) return
              val action =
                NomadRealtimeProtocol.event(text, topic)
              if (action == "joined") joined.complete(Unit)
              if (action == "closed") closed.complete(Unit)
              if (action == "change") {
                // changed runs on scope rather than the socket thread, and it is skipped if the
                // attempt ended in the meantime.
                scope.launch {
                  if (active.isActive) {
                    changed()
                  }
                }
              }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
              // This answers the server's close with normal code 1000 and ends the wait without
              // waiting for onClosed.
              webSocket.close(1_000, null)
              closed.complete(Unit)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
              closed.complete(Unit)
            }

            override fun onFailure(
              webSocket: WebSocket,
              t: Throwable,
              response: Response?
            ) {
              closed.complete(Unit)
              // Failing joined stops a pre-join failure from sitting until the 20s join timeout.
              // After a join, completing closed is what ends the attempt.
              joined.completeExceptionally(IllegalStateException("Realtime unavailable"))
            }
          }
          val current = client.newWebSocket(Request.Builder().url(url).build(), listener)
          socket = current
          // coroutineScope ties heartbeat and renewal to this attempt, so a failed check in either
          // one cancels the wait and surfaces in the catch below.
          coroutineScope {
            val heartbeat = launch {
              while (isActive) {
                delay(20_000)
                // send returns false once the socket is closing or its queue is full. check turns
                // that result into an exception that ends the attempt.
                check(
                  current.send(
                    NomadRealtimeProtocol.message(
                      "phoenix",
                      "heartbeat",
                      JSONObject(),
                      reference.incrementAndGet()
                        .toString(),
                      null
                    )
                  )
                )
              }
            }
            val renewal = launch {
              while (isActive) {
                delay(45_000)
                val fresh = withContext(Dispatchers.IO) { credentials() }
                // If the fresh credentials belong to another owner, the attempt is torn down so
                // the next loop joins the new owner's topic.
                check(fresh.owner == value.owner) { "Account changed" }
                check(
                  current.send(
                    NomadRealtimeProtocol.message(
                      topic,
                      "access_token",
                      JSONObject().put("access_token", fresh.token),
                      reference.incrementAndGet().toString()
                    )
                  )
                )
              }
            }
            try {
              // A join that is not confirmed in time fails this attempt like any other error, so
              // the loop retries instead of ending as it would on a timeout's cancellation.
              withTimeoutOrNull(20_000) { joined.await() } ?: error("Realtime join timed out")
              backoff = 1_000
              connection(true)
              // This is called after every join, so listeners refresh whatever they missed while
              // disconnected.
              changed()
              closed.await()
            } finally {
              heartbeat.cancel()
              renewal.cancel()
            }
          }
        } catch (error: CancellationException) {
          // Rethrowing lets cancellation from stop end the loop instead of being retried.
          throw error
        } catch (_: Exception) {
          // Any other failure is retried after the backoff delay.
        } finally {
          // This runs on every exit path and drops the socket immediately.
          socket?.cancel()
          connection(false)
        }
        delay(backoff)
        backoff = (backoff * 2).coerceAtMost(30_000)
      }
    }
  }

  fun stop() {
    // Cancelling the job ends the loop, and its finally block still cancels the socket and reports
    // false.
    job?.cancel()
    job = null
  }

  companion object {
    /**
     * A read timeout of 0 disables read timeouts for the long-lived socket, and pingInterval sends
     * protocol-level pings every 20s.
     */
    private val sharedClient = OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.SECONDS)
      .pingInterval(20, TimeUnit.SECONDS)
      .build()
  }
}
