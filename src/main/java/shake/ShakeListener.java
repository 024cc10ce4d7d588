package shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer while started and tells its callback of each shake: a change of speed
 * above a threshold, at most one report a second.
 */
public class ShakeListener implements SensorEventListener {

    private static final float THRESHOLD = 2.7f;
    private static final long MIN_GAP_MS = 1000L;

    public boolean isListening;

    private final SensorManager sensorManager;
    private final ShakeCallback callback;
    private long lastShake;

    public ShakeListener(Context context, ShakeCallback callback) {
        this.sensorManager = context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.callback = callback;
    }

    public void start() {
        if (sensorManager == null || isListening) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            isListening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        isListening = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gx = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gy = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gz = event.values[2] / SensorManager.GRAVITY_EARTH;
        double force = Math.sqrt(gx * gx + gy * gy + gz * gz);
        long now = System.currentTimeMillis();
        if (force > THRESHOLD && now - lastShake > MIN_GAP_MS) {
            lastShake = now;
            if (callback != null) {
                callback.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
