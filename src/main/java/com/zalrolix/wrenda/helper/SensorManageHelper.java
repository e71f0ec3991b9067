/*
 * Detects shakes from the accelerometer, which it starts listening to as soon as it is
 * constructed. It evaluates at most one event per 50 ms and measures how far x, y and z moved
 * since the last evaluated sample. When that change, divided by the elapsed milliseconds and
 * scaled by 10000, reaches 5000, it calls the OnShakeListener. stop unregisters it from the
 * SensorManager.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorManageHelper implements SensorEventListener
{

    /**
     * Compared with the scaled change rate computed in onSensorChanged, not with a physical speed.
     */
    private static final int SPEED_SHRESHOLD = 5000; // 振动阈值
    private static final int UPTATE_INTERVAL_TIME = 50; // 每隔多长时间进行一次判断（毫秒）

    private Context context;

    private SensorManager sensorManager;
    private Sensor sensor;
    private OnShakeListener onShakeListener;

    private float lastX;
    private float lastY;
    private float lastZ;

    private long lastUpdateTime;

    public interface OnShakeListener
    {
        void onShake();
    }

    /**
     * The constructor already registers for sensor events, so the owner must call stop to release
     * the sensor.
     */
    public SensorManageHelper(Context context)
    {
        this.context = context;
        start();
    }

    //开始监听
    public void start()
    {
        // 获得传感器管理器
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null)
        {
            // 获得加速度传感器
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // 注册
        if (sensor != null)
        {
            // SENSOR_DELAY_GAME delivers events faster than the 50 ms check, so many events return
            // early.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    // 停止监听
    public void stop()
    {
        sensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener onShakeListener)
    {
        this.onShakeListener = onShakeListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    //加速度传感器数据的更新
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        long currentUpdateTime = System.currentTimeMillis();
        // On the first event lastUpdateTime is 0, so the interval spans the whole epoch time and
        // the computed rate is near zero.
        long timeInterval = currentUpdateTime - lastUpdateTime;

        //更新时间要大于间隔，间隔是50return出去
        if (timeInterval < UPTATE_INTERVAL_TIME)
            return;

        // Only evaluated samples move the baseline time and values, so skipped events do not
        // shorten the next interval.
        lastUpdateTime = currentUpdateTime;

        // 获取反应的传感器数据值

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // 计算新的值的变化量

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;


        lastX = x;
        lastY = y;
        lastZ = z;

        // For example, a change of magnitude 30 over 60 ms gives 30 / 60 * 10000 = 5000, which
        // meets the threshold.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000; //计算平均速度

        //根据变化趋势判断速率是否超出给定的阈值
        if (speed >= SPEED_SHRESHOLD && onShakeListener != null)
        {
            onShakeListener.onShake();
        }
    }
}
