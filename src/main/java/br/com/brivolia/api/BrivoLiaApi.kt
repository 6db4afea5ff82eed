/*
 * Declares two Retrofit GET calls as suspend functions. Each sends its arguments as query
 * parameters and returns the raw Response, so callers can check the HTTP status.
 */
package br.com.brivolia.api

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface BrivoLiaApi {
    @GET("api/api_player.php")
    suspend fun getPlaylist(
        @Query("codigo") codigo: String,
        @Query("hardware_id") hardwareId: String,
        @Query("is_login") isLogin: Int = 0
    ): Response<PlaylistResponse>

    @GET("api/api_ping.php")
    suspend fun pingServidor(
        @Query("codigo") codigo: String,
        @Query("versao_tv") versaoTv: Int,
        @Query("versao_app") versaoApp: String
    ): Response<PingResponse>

}
