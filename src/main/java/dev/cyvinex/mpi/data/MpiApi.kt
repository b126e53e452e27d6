/*
 * Declares the HTTP endpoints as Retrofit suspend functions, so each call runs inside a coroutine
 * and either returns its decoded response type or throws on failure. Paths are relative to the
 * base URL the Retrofit instance is built with, and calls that take an id put it into the {id}
 * segment.
 */
package dev.cyvinex.mpi.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface MpiApi {

    @POST("api/auth/mobile/password")
    suspend fun passwordAuth(@Body body: PasswordAuthRequest): MobileAuthResponse

    @POST("api/auth/mobile")
    suspend fun mobileAuth(@Body body: MobileAuthRequest): MobileAuthResponse

    @GET("api/interviews")
    suspend fun listInterviews(): InterviewsPayload

    @POST("api/interviews")
    suspend fun createInterview(@Body body: CreateInterviewRequest): CreateInterviewResponse

    @POST("api/interviews/seed-sample")
    suspend fun seedSample(): SeedSamplePayload

    @GET("api/profile")
    suspend fun profile(): ProfilePayload

    @POST("api/interviews/{id}/finalize")
    suspend fun finalizeInterview(@Path("id") id: String): FinalizePayload

    @GET("api/interviews/{id}")
    suspend fun getInterview(@Path("id") id: String): InterviewPayload

    @POST("api/interviews/{id}/start")
    suspend fun start(@Path("id") id: String): StartPayload

    /**
     * Sends the id in the path and the request object as the body, encoded by the converter set on
     * the Retrofit instance.
     */
    @POST("api/interviews/{id}/answer")
    suspend fun answer(
        @Path("id") id: String,
        @Body body: AnswerRequest,
    ): AnswerPayload

    @POST("api/interviews/{id}/coach-ask")
    suspend fun coachAsk(
        @Path("id") id: String,
        @Body body: CoachAskRequest,
    ): CoachAskPayload

    @PATCH("api/interviews/{id}")
    suspend fun patchInterview(
        @Path("id") id: String,
        @Body body: PatchInterviewRequest,
    ): PatchInterviewResponse

    @DELETE("api/interviews/{id}")
    suspend fun deleteInterview(@Path("id") id: String): DeleteInterviewPayload

    /**
     * Multipart upload carrying exactly the one given part; the reply is decoded into
     * ParseTextPayload.
     */
    @Multipart
    @POST("api/documents/parse")
    suspend fun parseDocument(@Part file: MultipartBody.Part): ParseTextPayload
}
