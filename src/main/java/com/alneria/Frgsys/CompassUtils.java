/*
 * Turns accelerometer and magnetic-field readings into a compass heading in degrees, passes each
 * heading to native code and keeps a text form for callers. Callers share one instance from
 * getInstance. init must run before onResume or onPause, because both do nothing until init has
 * set the sensor manager. onPause stops updates and reports a heading of 0.
 */
package com.alneria.Frgsys;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassUtils
{
    private static CompassUtils instance = null;
    /**
     * Static so that getCurrentOrientationText can read it without the instance. It stays empty
     * until the first heading is computed.
     */
    private static String mCurrentOrientationText = "";
    private SensorManager mSensorManager = null;
    private Sensor accelerometer = null;
    private Sensor magnetic = null;

    public static CompassUtils getInstance() {
        if (null == instance) {
            instance = new CompassUtils();
        }
        return instance;
    }

    public void init(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mSensorManager.registerListener(mSensorEventListener, accelerometer,
                SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(mSensorEventListener, magnetic,
                SensorManager.SENSOR_DELAY_UI);
    }

    public static String getCurrentOrientationText() {
        return mCurrentOrientationText;
    }

    public void onResume() {
        if (null != mSensorManager) {
            mSensorManager.registerListener(mSensorEventListener, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(mSensorEventListener, magnetic,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void onPause() {
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(mSensorEventListener);
            setCompassOrientation(0.0);
        }
    }

    public void onDestroy() {

    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        // Each flag marks a reading stored since the last heading. Both are cleared after
        // computing, so every heading needs a fresh reading from each sensor.
        private boolean accOk = false, magOk = false;
        private float[] accelerometerValues = new float[3];
        private float[] magneticFieldValues = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                for (int i = 0; i < 3; i++) {
                    accelerometerValues[i] = event.values[i];
                }
                accOk = true;
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                for (int i = 0; i < 3; i++) {
                    magneticFieldValues[i] = event.values[i];
                }
                magOk = true;
            }

            if (accOk && magOk) {
                calculateOrientation();
                magOk = false;
                accOk = false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // getOrientation puts the azimuth in values[0] in radians, from -π to π. After conversion
        // to degrees it is shifted into 0..360, so -90 becomes 270.
        private void calculateOrientation() {
            float[] values = new float[3];
            float[] R = new float[9];
            SensorManager.getRotationMatrix(R, null, accelerometerValues,
                    magneticFieldValues);
            SensorManager.getOrientation(R, values);
            values[0] = (float) Math.toDegrees(values[0]);
            float currentOrientation = values[0];

            if (currentOrientation < 0) {
                currentOrientation += 360;
            }

            if (currentOrientation > 360) {
                currentOrientation -= 360;
            }

            setCompassOrientation(currentOrientation);
            // Adding 22.5 centres each 45-degree sector on its label, and the modulo wraps the top
            // of the circle. For example, 350 gives 12.5, which is index 0 ("N"), and 100 gives
            // 122.5, which is index 2 ("E").
            mCurrentOrientationText = mOrientaionText[((int) ((currentOrientation + 22.5f) % 360)) / 45]
                    + String.format("#%.1f", currentOrientation);
        }
    };

    /**
     * There are eight labels, one per 45-degree sector, going clockwise from 0.
     */
    private String[] mOrientaionText = {
            "N", "EN", "E", "ES", "S", "WS", "W", "WN",
    };

    /**
     * Native code receives every computed heading, and 0.0 from onPause.
     */
    private static native void setCompassOrientation(double orientation);
}
