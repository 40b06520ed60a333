package com.brivodor.klik.thermal;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.brivodor.klik.neko.sidecar.SidecarController;

/**
 * Polls the sidecar temperatures on the handler's thread every POLL_INTERVAL and calls the
 * listener only on transitions between acceptable and exceeded.
 * <p>
 * Temperatures are taken in degrees Celsius. The hottest valid sensor decides: reaching
 * EXCEEDED_TEMPERATURE makes the state exceeded, and only falling to ACCEPTABLE_TEMPERATURE
 * makes it acceptable again, so a reading hovering at the limit does not flip it back and forth.
 */
public class ThermalMonitor {

    private static final String TAG = "KLIK>ThermalMonitor";

    /**
     * In milliseconds, as passed to postDelayed.
     */
    private static final long POLL_INTERVAL = 2000;

    /**
     * Degrees Celsius.
     */
    private static final int EXCEEDED_TEMPERATURE = 60;
    private static final int ACCEPTABLE_TEMPERATURE = 55;

    /**
     * Covers every index ThermalData names; sensors the controller did not report are skipped.
     */
    private static final int SENSOR_COUNT = ThermalData.CAMERA_1 + 1;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            // Shares a lock with start and stop, so a stop waits for this run and then removes
            // the new post.
            synchronized (mPoll) {
                if (!mStarted) {
                    return;
                }
                checkTemperature();
                mHandler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    @NonNull
    private final SidecarController mSidecarController;
    @NonNull
    private final Handler mHandler;

    @Nullable
    private volatile TemperatureExceededListener mListener = null;
    private volatile boolean mThermalExceeded = false;
    private boolean mStarted = false;

    public ThermalMonitor(@NonNull SidecarController sidecarController, @NonNull Handler worker) {
        mSidecarController = sidecarController;
        mHandler = worker;
    }

    @WorkerThread
    private void checkTemperature() {
        ThermalData data = new ThermalData(mSidecarController.getThermal());
        int hottestSensor = -1;
        int hottest = Integer.MIN_VALUE;
        for (int sensor = 0; sensor < SENSOR_COUNT; sensor++) {
            int temperature = data.getTemperature(sensor);
            if (temperature != Integer.MIN_VALUE && temperature > hottest) {
                hottest = temperature;
                hottestSensor = sensor;
            }
        }
        if (hottestSensor < 0) {
            // No readings: nothing is known, so the state stays as it is.
            return;
        }

        TemperatureExceededListener listener = mListener;
        if (!mThermalExceeded && hottest >= EXCEEDED_TEMPERATURE) {
            mThermalExceeded = true;
            Log.w(TAG, "thermal exceeded: "
                    + ThermalData.sensorNameFromIndex(hottestSensor) + " at " + hottest);
            if (listener != null) {
                listener.onThermalExceeded(this);
            }
        } else if (mThermalExceeded && hottest <= ACCEPTABLE_TEMPERATURE) {
            mThermalExceeded = false;
            Log.i(TAG, "thermal acceptable: "
                    + ThermalData.sensorNameFromIndex(hottestSensor) + " at " + hottest);
            if (listener != null) {
                listener.onThermalAcceptable(this);
            }
        }
    }

    /**
     * @return whether the last readings were too hot; false before the first reading
     */
    public boolean isThermalExceeded() {
        return mThermalExceeded;
    }

    public void setTemperatureExceededListener(@Nullable TemperatureExceededListener listener) {
        mListener = listener;
    }

    /**
     * Starts polling, with a first reading at once. Does nothing if already started.
     */
    public void start() {
        synchronized (mPoll) {
            if (!mStarted) {
                mStarted = true;
                mHandler.post(mPoll);
            }
        }
    }

    public void stop() {
        synchronized (mPoll) {
            mStarted = false;
            mHandler.removeCallbacks(mPoll);
        }
    }

    public interface TemperatureExceededListener {
        @WorkerThread
        void onThermalAcceptable(@NonNull ThermalMonitor thermalMonitor);

        @WorkerThread
        void onThermalExceeded(@NonNull ThermalMonitor thermalMonitor);
    }
}
