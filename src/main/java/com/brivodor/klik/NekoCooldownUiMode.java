/*
 * Shows a five-minute cooldown screen with an mm:ss countdown and a progress bar, then hands off
 * to the neko activity or the regular camera. attach builds the views once, refreshes their text,
 * starts a CountDownTimer if none is running, registers with NekoManager and turns its fan on.
 * detach undoes the registration and turns the fan off, but leaves the timer running. The timer
 * callbacks record mLastMillisUntilFinished on every tick, but they only update the UI or launch
 * anything while mIsAttached is true, so attaching again mid-countdown resumes from the last tick.
 */
package com.brivodor.klik;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.klik.neko.NekoManager;
import com.brivodor.klik.ui.LoadingBarDrawable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class NekoCooldownUiMode implements Ui.UiMode, NekoManager.AttachmentListener {
    private static final long COOL_DOWN_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static final long TICK_MILLIS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Set to UTC so that a Date built from a duration in milliseconds formats as minutes and
     * seconds with no time-zone offset; for example, 83000 ms shows as 01:23 and the full cooldown
     * as 05:00.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("mm:ss", Locale.getDefault());
    static {
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * A single Date shared by every updateTimerUi call, in every instance, and reset to the
     * remaining time before each format.
     */
    private static final Date COUNTDOWN_DATE = new Date();
    private TextView mCoolDownTitleText;
    private TextView mCoolDownDescriptionText;
    private TextView mCoolDownBodyText;
    private TextView mCoolDownTimeRemaining;
    private ImageView mProgressImageView;
    private LoadingBarDrawable mLoadingBarDrawable;
    private MainActivity mMain;
    private ViewGroup mRoot;
    /**
     * False until the first attach; from then on, attach shows the not-yet title and description
     * instead of the first-time text.
     */
    private boolean mAlreadySeen;
    private boolean mIsAttached;
    private CountDownTimer mCountDownTimer = null;
    /**
     * Remaining time as of the last tick; it is reset to the full cooldown when a new timer is
     * created or the current one finishes.
     */
    private long mLastMillisUntilFinished;

    private NekoManager mNekoManager;

    NekoCooldownUiMode(@NonNull MainActivity main) {
        mMain = main;
        mAlreadySeen = false;
        mIsAttached = false;
        mLastMillisUntilFinished = COOL_DOWN_MILLIS;
        mNekoManager = mMain.getNekoManager();

    }

    @Override
    public void onScreenRotationChanged(int rotation) {
    }

    @Override
    public void onDisplayRotationChanged(int rotation) {
    }

    @Override
    public void attach(ViewGroup container, Object params) {
        // Views and drawable are built only on the first attach and reused afterwards; the text is
        // still set on every attach because mAlreadySeen changes after the first.
        if (mRoot == null) {
            Context ctx = container.getContext();
            mRoot = (ViewGroup) mMain.getLayoutInflater().inflate(R.layout.neko_cooldown_layout, container, false);
            mCoolDownTitleText = mRoot.findViewById(R.id.cooldown_title);
            mCoolDownDescriptionText = mRoot.findViewById(R.id.cooldown_message);
            mCoolDownBodyText = mRoot.findViewById(R.id.cooldown_message_body);
            mCoolDownTimeRemaining = mRoot.findViewById(R.id.cooldown_time_remaining);
            mProgressImageView = mRoot.findViewById(R.id.cooldown_progress_bar);
            mLoadingBarDrawable = createLoadingProgressDrawable(ctx);
        }
        mCoolDownTitleText.setText(mAlreadySeen ? R.string.cooldown_title_not_yet : R.string.cooldown_title);
        mCoolDownDescriptionText.setText(mAlreadySeen ? R.string.cooldown_description_not_yet : R.string.cooldown_description);
        mCoolDownBodyText.setText(R.string.cooldown_message_body);
        mProgressImageView.setImageDrawable(this.mLoadingBarDrawable);
        mRoot.setVisibility(View.VISIBLE);
        container.addView(mRoot);
        mAlreadySeen = true;
        mIsAttached = true;
        // Creates a countdown only when none is pending, so attaching again within the five
        // minutes keeps the running timer and its remaining time.
        setupCountDownTimer();
        // Draws the current state right away instead of waiting up to one tick for the first
        // update.
        updateTimerUi(mLastMillisUntilFinished);
        mNekoManager.addAttachmentListener(this);
        mNekoManager.setFanEnabled(true);
    }

    @NonNull
    private LoadingBarDrawable createLoadingProgressDrawable(@NonNull Context ctx) {
        LoadingBarDrawable loadingBarDrawable = new LoadingBarDrawable(ctx);

        int currentProgressColor = ContextCompat.getColor(ctx, R.color.neko_cooldown_progress_bar);
        int remainingProgressColor = ContextCompat.getColor(ctx, R.color.neko_cooldown_description_text_color);
        loadingBarDrawable.setCurrentProgressColor(currentProgressColor);
        loadingBarDrawable.setRemainingProgressColor(remainingProgressColor);
        return loadingBarDrawable;
    }

    @Override
    public void detach(ViewGroup container) {
        container.removeView(mRoot);
        mIsAttached = false;
        mNekoManager.removeAttachmentListener(this);
        mNekoManager.setFanEnabled(false);
    }


    @Override
    public boolean onBackPressed() {
        return Utils.launchRegularCamera(mMain);
    }


    private void launchNeko() {
        // Starts the neko activity only while the manager reports attached; otherwise it falls
        // back to the regular camera.
        if (mNekoManager.isAttached()) {
            Utils.startActivityWithAction(mMain, "essential.intent.action.START_NEKO");
        } else {
            Utils.launchRegularCamera(mMain);
        }
    }

    private void setupCountDownTimer() {
        if (mCountDownTimer == null) {
            mLastMillisUntilFinished = COOL_DOWN_MILLIS;
            mCountDownTimer = new CountDownTimer(COOL_DOWN_MILLIS, TICK_MILLIS) {

                @Override
                public void onFinish() {
                    // Resetting the remaining time and clearing the timer means the next attach
                    // starts a new five-minute countdown, even if this finish happened while
                    // detached.
                    mLastMillisUntilFinished = COOL_DOWN_MILLIS;
                    if (mIsAttached) {
                        launchNeko();
                    }
                    mCountDownTimer = null;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    mLastMillisUntilFinished = millisUntilFinished; // track last value
                    if (mIsAttached) {
                        updateTimerUi(mLastMillisUntilFinished);
                    }
                }
            };
            mCountDownTimer.start();
        }

    }

    private void updateTimerUi(long millisUntilFinished) {
        COUNTDOWN_DATE.setTime(millisUntilFinished);
        mCoolDownTimeRemaining.setText(TIME_FORMAT.format(COUNTDOWN_DATE));
        // Fraction of the cooldown already elapsed: with 225000 ms left, (300000 - 225000) /
        // 300000 = 0.25, which is drawn as 25; it is 0 at the start and 100 when 0 ms are left.
        double percentage = (double) (COOL_DOWN_MILLIS - millisUntilFinished) / (double) COOL_DOWN_MILLIS;
        mLoadingBarDrawable.setCompletionPercentage((int) Math.round(percentage * 100));
    }


    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onAttached(@NonNull NekoManager nekoManager) {

    }

    @Override
    public void onDetached(@NonNull NekoManager nekoManager) {
        // When the manager detaches, power is switched off and the camera is relaunched, however
        // much cooldown remains.
        nekoManager.setPower(false);
        Utils.launchRegularCamera(mMain);
    }

}
