/*
 * Base activity that logs each lifecycle step and keeps a static list of its live instances, so
 * that destroyAllOnExit() can finish each one and then end the process.
 */
package com.ixtevex.thingcom.mower_wifi_ble.MyActivity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /**
     * 存储所有需要关闭的活动
     */
    private static List<BaseActivity> activityList = new LinkedList<>();
    protected Application mApplication;
    protected Activity mActivity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mApplication = this.getApplication();
        Log.i(TAG, toString() + "----onCreate");
        // The list is static and spans every screen, but it holds only BaseActivity subclasses;
        // the matching removal is in onDestroy.
        activityList.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, toString() + "----onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, toString() + "----onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityList.remove(this);
        Log.i(TAG, toString() + "----onDestroy");
    }

    /**
     * 结束所有活动并退出程序
     */
    public static void destroyAllOnExit() {
        // 遍历副本，避免边遍历边删除
        for (BaseActivity activity : new LinkedList<>(activityList)) {
            activity.finish();
            activityList.remove(activity);
        }
        // Ends the process right after asking each activity to finish, without waiting for them to
        // close.
        System.exit(0);
    }
}
