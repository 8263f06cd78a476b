/*
 * Retrofit interface declaring two GET calls that fill the id into the path and return the raw
 * JSON as a Gson array or object.
 */
package com.obtato.library.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GitHubService {
    @GET("category/{id}")
    Call<JsonArray> listCategories(@Path("id") String id);

    @GET("play/{id}")
    Call<JsonObject> listPlay(@Path("id") String id);
}
