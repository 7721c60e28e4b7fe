/*
 * Builds an ApiService for the current baseUrl on demand and exposes one fixed proxy, so callers
 * can keep a single reference while the server address changes. Each call on the proxy goes
 * through currentService. Under a lock, currentService reuses the cached Retrofit service until
 * baseUrl differs from the URL that service was built for. Every service shares one OkHttpClient,
 * whose interceptor adds the token.
 */
package com.renrorix.chatapp.network

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络客户端：Retrofit + OkHttp + Gson。DTO 字段名就是 JSON 字段名，所以 Gson 不设命名策略。
 * 已保存 token 时，每个请求都带上 "Authorization: Bearer <token>"。
 */
object ApiClient {
    /**
     * 服务器地址（设置项）。ApiService 的路径都是不带前导 "/" 的 "api/..."，所以它必须以 "/" 结尾。
     * 修改后，下一次请求就按新地址发出。
     */
    @Volatile
    var baseUrl: String = "http://127.0.0.1:8080/"

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = SessionManager.getToken()
            // The token is read on every request, so a login or logout takes effect on the next
            // call without rebuilding the client.
            val request = if (token.isNullOrEmpty()) {
                chain.request()
            } else {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            }
            chain.proceed(request)
        }
        .build()

    private var builtForUrl: String? = null
    private var builtService: ApiService? = null

    /** 按当前 baseUrl 构建的 ApiService；baseUrl 变了才重建 */
    @Synchronized
    private fun currentService(): ApiService {
        val url = baseUrl
        builtService?.let { if (builtForUrl == url) return it }
        return Retrofit.Builder()
            .baseUrl(url)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { builtService = it; builtForUrl = url }
    }

    /**
     * UserRepository 在初始化时取一次并一直持有，所以这里是一个固定的代理：
     * 每次调用都转给按当前 baseUrl 构建的 ApiService。
     */
    val apiService: ApiService = Proxy.newProxyInstance(
        ApiService::class.java.classLoader,
        arrayOf(ApiService::class.java)
    ) { _, method, args ->
        try {
            method.invoke(currentService(), *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            // This unwraps the reflection wrapper, so the caller sees the exception the service
            // threw, such as an IOException.
            throw e.targetException
        }
    } as ApiService

    /** 与 apiService 是同一个对象（PushTokenStore 以函数形式调用） */
    @JvmName("apiServiceInstance")
    fun getApiService(): ApiService = apiService
}
