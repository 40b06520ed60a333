package com.brivodor.klik.live;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Reports the result of a Facebook login to a LoginCallback. The activity that started the login
 * must hand its activity results to onActivityResult.
 */
public class CallbackManager {

    private final com.facebook.CallbackManager mFacebookCallbackManager;

    /**
     * The Facebook SDK itself is started from the manifest, so the activity is not needed here
     * beyond being the one whose results arrive through onActivityResult.
     */
    public CallbackManager(@NonNull Activity activity, @NonNull final LoginCallback callback) {
        mFacebookCallbackManager = com.facebook.CallbackManager.Factory.create();
        // LoginManager is a singleton, so this callback serves every Facebook login, read and
        // publish permissions alike.
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        callback.onError(new LiveStreamingException(error));
                    }
                });
    }

    /**
     * Returns true when the result belonged to a Facebook request.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public interface LoginCallback {
        void onSuccess();

        void onCancel();

        void onError(LiveStreamingException e);
    }
}
