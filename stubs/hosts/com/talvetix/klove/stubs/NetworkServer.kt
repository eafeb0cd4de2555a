// Replacement for the network's servers (stations API, image CDN, stream API, song hooks and last-played API),
// which can't be reached from here: a JDK HttpServer on 127.0.0.1, on a free port, answering from
// network/network.json and network/artwork/ beside it. start() points the app's settings (JVM system
// properties) at it.
package com.talvetix.klove.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class NetworkServer private constructor(private val server: HttpServer) {
    companion object {
        private val data: JsonObject by lazy { JsonParser.parseString(resource("network.json").decodeToString()).asJsonObject }
        private val artwork = setOf("album-lg", "logo-md", "artist-xl", "artist-xl-dark", "background-sm")

        private fun resource(name: String): ByteArray =
            NetworkServer::class.java.getResourceAsStream("network/$name")!!.use { it.readBytes() }

        /**
         * Starts the server and points the app's base URLs at it. Later starts in the same run take
         * the same port, as the app keeps the URLs that it read once (the Retrofit base URL).
         */
        fun start(): NetworkServer {
            val port = Integer.getInteger("radio.networkServerPort", 0)
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            System.setProperty("radio.networkServerPort", server.address.port.toString())
            val network = NetworkServer(server)
            server.createContext("/") { network.handle(it) }
            server.executor = Executors.newCachedThreadPool()
            server.start()
            System.setProperty("radio.stationsApiUrl", "${network.url}/music-player/v1")
            System.setProperty("radio.imageCdnUrl", "${network.url}/www/default-artwork")
            System.setProperty("radio.musicPlayerApiUrl", "${network.url}/music-player/v1/")
            return network
        }
    }

    private class Response(val status: Int, val type: String, val body: ByteArray)

    val url = "http://127.0.0.1:${server.address.port}"

    /** Every request the server answered, in order. */
    val requests: MutableList<URI> = CopyOnWriteArrayList()

    fun stop() = server.stop(0)

    private fun stations(brandId: String) = data.getAsJsonObject("networks").getAsJsonArray(brandId)

    private fun streamNames() = data.getAsJsonObject("networks").entrySet()
        .flatMap { it.value.asJsonArray }.map { it.asJsonObject["streamName"].asString }

    private fun nowPlaying(streamName: String?) = data.getAsJsonObject("nowPlaying").getAsJsonObject(streamName ?: "")

    /**
     * What the app shows as recently played: the songs played on a channel up to and including the
     * newest play of the one asked for (matched by automationId, or else by title and artist), newest first.
     */
    private fun lastPlayed(query: Map<String, String>): String {
        val played = data.getAsJsonArray("songs").map { it.asJsonObject }
            .filter { it["sourceId"].asString == query["sourceId"] }.sortedByDescending { it["startDateTime"].asString }
        val asked = played.indexOfFirst { song ->
            if ("automationId" in query) {
                song["automationId"].asString == query["automationId"]
            } else {
                song["songTitle"].asString == query["songTitle"] && song["artistName"].asString == query["artistName"]
            }
        }
        val songs = if (asked < 0) emptyList() else played.drop(asked).take(query["limit"]?.toInt() ?: Int.MAX_VALUE)
        return JsonArray().apply { songs.forEach { add(it) } }.toString().replace("{server}", url)
    }

    private fun json(body: Any) = Response(200, "application/json", body.toString().toByteArray())

    private fun handle(exchange: HttpExchange) {
        requests.add(exchange.requestURI)
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val response = when {
            path.take(3) == listOf("music-player", "v1", "networks") && path.size == 4 ->
                stations(path[3])?.let { json(it) }
            path == listOf("music-player", "v1", "stream_for") -> nowPlaying(query["network"])?.let {
                json("""{"d":{"__type":"Stream","streamUrl":"$url/streams/${query["network"]}/live.m3u8","streamType":"hls"}}""")
            }
            path == listOf("music-player", "v1", "LastPlayedMaster") -> json(lastPlayed(query))
            path.size == 3 && path[0] == "streams" && path[2] == "live.m3u8" -> nowPlaying(path[1])?.let {
                val sequence = System.currentTimeMillis() / 1000 / PackedAudio.SEGMENT_SECONDS
                val segments = (sequence - 4..sequence).map { "$url/streams/${path[1]}/$it.aac" }
                Response(200, "application/vnd.apple.mpegurl", PackedAudio.playlist(segments, mediaSequence = sequence - 4).toByteArray())
            }
            path.size == 3 && path[0] == "streams" && path[2].endsWith(".aac") -> nowPlaying(path[1])?.let {
                val timestampUs = path[2].removeSuffix(".aac").toLong() * PackedAudio.SEGMENT_US
                val song = PackedAudio.segment(it["id"].asString, it["title"].asString, it["artist"].asString, timestampUs)
                Response(200, "audio/aac", song)
            }
            path.size == 2 && path[0] == "hooks" && path[1].endsWith(".mp3") ->
                Response(200, "audio/mpeg", PackedAudio.silentMp3())
            path.take(2) == listOf("www", "default-artwork") && path.size == 4 &&
                path[2] in streamNames() && path[3].removeSuffix(".png") in artwork ->
                Response(200, "image/png", resource("artwork/${path[3]}"))
            else -> null
        } ?: Response(404, "text/plain", "Not found".toByteArray())
        exchange.responseHeaders.add("Content-Type", response.type)
        exchange.sendResponseHeaders(response.status, response.body.size.toLong())
        exchange.responseBody.use { it.write(response.body) }
    }
}
