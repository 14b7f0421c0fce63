/*
 * Holds a JSON body read by Moshi whose payload is the response field.
 */
package io.landaria.player.Apis.models;

import com.squareup.moshi.Json;

public final class ApiResponse<T> {

    @Json(name = "response")
    private T response;

    public final T getResponse() {
        return response;
    }

}
