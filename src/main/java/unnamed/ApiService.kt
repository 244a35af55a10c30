/*
 * Declares the Retrofit endpoints, relative to ApiClient's base URL, for member info, game
 * details, pages and search, nodes and rules, white lists and open events. Instances come from
 * ApiClient.createApiService, and the non-Call return types are produced by the call adapters
 * registered there.
 */
package unnamed

import com.evmeria.sdk.bean.AccNodeAndRuleBean
import com.evmeria.sdk.bean.GameBean
import com.evmeria.sdk.bean.GameDomain
import com.evmeria.sdk.bean.GamePage
import com.evmeria.sdk.bean.GeoNodeBean
import com.evmeria.sdk.bean.MemberInfo
import com.evmeria.sdk.bean.NResponse
import com.evmeria.sdk.bean.SPAConfigBean
import java.util.ArrayList
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    // Account
    @GET("mobileVip/info")
    fun getMemberInfo(@Query("accountId") accountId: String): NResponse<MemberInfo>

    // Game
    @GET("mobile/game/detail")
    fun getGameDetail(@Query("gameBaseId") gameBaseId: String): NResponse<GameBean>

    @GET("gamemaster/nodeInfo/domains")
    fun getGameDomains(@Query("gameId") gameId: String): NResponse<List<GameDomain>>

    @POST("mobile/game/repo")
    fun getGamePage(@Body body: Map<String, @JvmSuppressWildcards Any?>): NResponse<GamePage>

    @POST("mobile/game/local")
    fun getLocalGames(@Body body: Map<String, @JvmSuppressWildcards Any?>): NResponse<ArrayList<GameBean>>

    /**
     * Kotlin callers that omit platform send 2.
     */
    @GET("mobile/game/columd/detail")
    fun gameBlock(@Query("code") code: String, @Query("platform") platform: Int = 2): NResponse<ArrayList<GameBean>>

    @POST("mobile/game/search")
    fun searchGames(@Body body: Map<String, @JvmSuppressWildcards Any?>): NResponse<ArrayList<GameBean>>

    // Node
    @POST("gamemaster/nodeInfo/nodePass")
    fun getNodeAndRule(@Body body: Map<String, @JvmSuppressWildcards Any?>): NResponse<AccNodeAndRuleBean>

    @POST("gamemaster/white/gameWhite")
    fun getGameWhiteList(@Body body: Map<String, @JvmSuppressWildcards Any?>): NResponse<List<String>>

    /**
     * Sent as a POST with no body parameter.
     */
    @POST("gamemaster/nodeInfo/areaRule")
    fun getAreaRules(): NResponse<Map<String, GeoNodeBean>>

    @GET("user/event/open")
    fun getOpenEvents(@Query("eventTypeArr") eventTypeArr: String): NResponse<Map<String, SPAConfigBean>>

    /**
     * Returned as a plain String rather than wrapped in NResponse.
     */
    @GET("domain/white/list")
    fun getWhiteList(@Query("key") key: String = "YOUR_WHITE_LIST_KEY"): String
}
