/*
 * Checks on Retrofit responses: one looks for a marker string in the error body, and the other
 * counts as success only a 2xx status with a non-null body.
 */
package com.brivodor.livestreaming;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public final class ResponseUtils {

  private static final String LIVESTREAM_NOT_ENABLED_ERROR = "liveStreamingNotEnabled";

  private ResponseUtils() {}

  public static <T> boolean isLiveStreamNotEnabled(Response<T> response) {
    ResponseBody errorBody = response.errorBody();
    if (errorBody != null) {
      try {
        // Reads the whole error body, which can be read only once.
        return errorBody.string().contains(LIVESTREAM_NOT_ENABLED_ERROR);
      } catch (IOException e) {
      }
    }
    return false;
  }

  public static <T> boolean isSuccessful(Response<T> response) {
    return response.isSuccessful() && response.body() != null;
  }
}
