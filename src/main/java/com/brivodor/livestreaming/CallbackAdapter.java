/*
 * No-op Retrofit callback: subclasses override just the outcome they care about, and the other is
 * silently ignored.
 */
package com.brivodor.livestreaming;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallbackAdapter<T> implements Callback<T> {

  @Override
  public void onResponse(Call<T> call, Response<T> response) {}

  @Override
  public void onFailure(Call<T> call, Throwable t) {}
}
