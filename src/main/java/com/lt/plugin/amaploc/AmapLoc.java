/*
 * Gets device location through the AMap location client for script calls and returns it,
 * optionally also POSTing it to a URL. The control path runs getCurrentPosition to
 * requestLocation, which checks consent and asks for fine location. Next comes
 * requestBackgroundPermission, which asks for background location in watch mode on Android Q+.
 * Then requestNotificationPermission asks for POST_NOTIFICATIONS on Android 13+, and finally
 * startLocating configures and starts the client. One client and one listener are shared across
 * calls, so each new request stops and replaces the previous one, and stop halts it. Results pass
 * through LocationResultListener to a BiCallback, and deliverLocation replies with the keep flag
 * set in watch mode so one call can receive repeated results.
 */
package com.lt.plugin.amaploc;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import amaplocmodel.LocationParams;
import amaplocmodel.LocationResult;

import com.lt.plugin.R;

import httpclient.Http;

import pluginapi.AjaxCall;
import core.BiCallback;
import pluginapi.LocationProvider;
import core.BaseActivity;
import pluginapi.PluginHelper;
import core.Utils;

public class AmapLoc implements LocationProvider {

    /**
     * The SDK privacy calls are made at most once per instance, and before the first client is
     * constructed.
     */
    private boolean privacyConsented = false;

    /**
     * 定位客户端
     */
    private AMapLocationClient locationClient = null;

    /**
     * 位置结果监听器
     */
    private LocationResultListener locationListener = null;

    /**
     * Error code 0 is sent only for a non-null result marked successful. A result marked
     * unsuccessful is still sent as JSON but with code 1. A null result sends the error text with
     * code 1. Passing `para.watch` as the keep flag lets continuous positioning answer the same
     * call many times.
     */
    private static void deliverLocation(AjaxCall ajaxCall, LocationParams para,
                                        LocationResult location, String errorMsg) {
        String data;
        int errCode = 0;
        if (location != null) {
            data = Utils.toJson(location);
            if (!location.success) errCode = 1;
        } else {
            data = errorMsg;
            errCode = 1;
        }
        PluginHelper.replyWithKeep(errCode, data, ajaxCall, para.watch);
    }

    private static class LocationResultListener implements AMapLocationListener {
        private final BiCallback<LocationResult, String> resultCallback;

        LocationResultListener(BiCallback<LocationResult, String> callback) {
            this.resultCallback = callback;
        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A null location or a null callback drops the event silently.
            if (aMapLocation == null || this.resultCallback == null) {
                return;
            }
            if (aMapLocation.getErrorCode() == 0) {
                LocationResult result = new LocationResult();
                result.success = true;
                result.latitude = aMapLocation.getLatitude();//纬度
                result.longitude = aMapLocation.getLongitude();//经度
                result.accuracy=aMapLocation.getAccuracy();//获取精度信息
                result.altitude=aMapLocation.getAltitude();//获取海拔高度数据，单位米
                result.speed=aMapLocation.getSpeed();//获取定位时的速度,单位是米每秒
                result.bearing=aMapLocation.getBearing();//获取当前的方向角，单位是度。
                result.buildingId=aMapLocation.getBuildingId();//获取楼ID。
                result.floor=aMapLocation.getFloor();//获取室内定位时的楼层，没有为空
                result.address=aMapLocation.getAddress();//地址信息
                result.street=aMapLocation.getStreet();//街道信息
                result.streetNumber=aMapLocation.getStreetNum();//街道门牌号信息
                result.district=aMapLocation.getDistrict();//获取区域信息
                result.city=aMapLocation.getCity();//获取城市信息
                result.province=aMapLocation.getProvince();//获取省份信息
                result.country=aMapLocation.getCountry();//获取国家信息
                result.cityCode=aMapLocation.getCityCode();//城市编码
                result.adCode=aMapLocation.getAdCode();//地区编码
                result.poiName=aMapLocation.getPoiName();//获取当前定位点的POI名称
                result.aoiName=aMapLocation.getAoiName();//获取当前定位点的AOI信息。
                result.locationDetail=aMapLocation.getLocationDetail();//定位详情描述
                result.locationType=aMapLocation.getLocationType();//定位类型
                // Only the BAD and GOOD statuses are named. Every other value is reported as
                // GPS_ACCURACY_UNKNOWN.
                switch (aMapLocation.getGpsAccuracyStatus()) {
                    case AMapLocation.GPS_ACCURACY_BAD:
                        result.gpsAccuracyStatus = "GPS_ACCURACY_BAD";
                        break;
                    case AMapLocation.GPS_ACCURACY_GOOD:
                        result.gpsAccuracyStatus = "GPS_ACCURACY_GOOD";
                        break;
                    default:
                        result.gpsAccuracyStatus = "GPS_ACCURACY_UNKNOWN";
                }
                this.resultCallback.call(result, null);
            } else {
                // Failures pass a null result and a message shaped "<code>:<info>" taken from the
                // SDK's error code and text.
                this.resultCallback.call(null, aMapLocation.getErrorCode()
                        + ":" + aMapLocation.getErrorInfo());
            }
        }
    }

    private Notification buildNotification(final LocationParams para,
                                           final Context context) {
        // The channel id is fixed at "AMAP_LOC" and the channel is created on every call, so
        // repeated builds reuse one low-importance channel.
        NotificationChannelCompat channel = new NotificationChannelCompat
                .Builder("AMAP_LOC",
                NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("定位").build();
        NotificationManagerCompat.from(context)
                .createNotificationChannel(channel);
        Intent intent = Utils.getLaunchIntent(context, null);
        // Tapping the notification opens the app's launch intent. An empty title or content falls
        // back to the default string resources.
        return new NotificationCompat.Builder(context, channel.getId())
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(TextUtils.isEmpty(para.notifyTitle) ? context.getString(R.string.default_notify_title)
                        : para.notifyTitle)
                .setContentText(TextUtils.isEmpty(para.notifyContent) ? context.getString(R.string.default_notify_content)
                        : para.notifyContent)
                .build();
    }

    /**
     * Receives the result of the background-location request. On Android 13+ it asks for
     * notification permission and then starts locating whatever the answer. Below that it starts
     * directly. A denied background permission ends the request with an error message.
     */
    private void requestNotificationPermission(final BaseActivity ui,
                                               final LocationParams para, final BiCallback<LocationResult, String> resultCallback,
                                               Boolean granted, Boolean has) {
        if (granted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ui.askPermissions((granted2, has2) -> {
                    onNotificationPermissionGranted(para, ui, resultCallback,
                            granted2, has2);
                }, new String[]{"android.permission.POST_NOTIFICATIONS"});
            } else
                //无须申请通知权限
            {
                startLocating(para, ui, resultCallback);
            }
        } else if (resultCallback != null) {
            resultCallback.call(null, "没有后台定位权限，请开启始终允许定位。");
        }
    }

    /**
     * Receives the result of the fine-location request. Background location is requested only for
     * watch mode on Android Q+. Single requests, or older systems, start locating right away.
     */
    private void requestBackgroundPermission(
            final LocationParams para,
            final BaseActivity ui,
            final BiCallback<LocationResult, String> resultCallback,
            Boolean granted,
            Boolean has) {
        if (granted) {
            //精确定位允许了
            if (para.watch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ui.askPermissions((granted2, has2) -> {
                    requestNotificationPermission(
                            ui,
                            para,
                            resultCallback,
                            granted2,
                            has2);
                }, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"});
            } else
                //无须申请后台定位权限
            {
                startLocating(para, ui, resultCallback);
            }
        } else if (resultCallback != null) {
            resultCallback.call(null, "没有地理定位权限");
        }
    }

    /**
     * 通知权限申请结果回调处理。
     * @param para 请求参数，其中watch=true
     * @param ui 需要用到其中的applicationContext来启动定位
     * @param resultCallback 将结果传递给此回调
     * @param granted 权限申请结果
     * @param has 已经存在的权限
     */
    private void onNotificationPermissionGranted(
            LocationParams para,
            BaseActivity ui,
            BiCallback<LocationResult, String> resultCallback,
            Boolean granted,
            Boolean has) {
        // Locating starts whatever the granted and has values say.
        startLocating(para, ui, resultCallback);
    }

    /**
     * 真正的启动定位
     *
     * @param para 启动定位的请求参数
     * @param ui 需要从中拿applicationContext
     * @param resultCallback 定位结果回调
     */
    private void startLocating(final LocationParams para,
                               final BaseActivity ui,
                               final BiCallback<LocationResult, String> resultCallback) {
        // An existing client is reused: it is stopped and its listener detached before being
        // reconfigured.
        if (this.locationClient != null) {
            this.locationClient.stopLocation();
            this.locationClient.setLocationListener(null);
        } else {
            try {
                // The privacy show and agree calls are issued before the client is constructed.
                if (!this.privacyConsented) {
                    AMapLocationClient.updatePrivacyShow(ui, true, true);
                    AMapLocationClient.updatePrivacyAgree(ui, true);
                    this.privacyConsented = true;
                }
                this.locationClient = new AMapLocationClient(ui.getApplicationContext());
            } catch (Exception e) {
                // If construction throws, the method returns without invoking the callback.
                return;
            }
        }
        //设置定位参数
        AMapLocationClientOption config = new AMapLocationClientOption();
        if (para.watch) {
            //连续定位
            config.setOnceLocation(false);
            //连续定位则前台保活
            this.locationClient
                    .enableBackgroundLocation(2001, this.buildNotification(para, ui));
            // The interval is given in seconds and converted to ms. For example, 5 gives 5000,
            // while 0 or a negative value gives 1000.
            config.setInterval((para.watchInterval > 0 ? para.watchInterval : 1)
                    * 1000L);
        } else {
            //单次定位
            this.locationClient.disableBackgroundLocation(true);
            config.setOnceLocation(true);
        }
        //设置定位模式和定位超时
        switch (para.locationMode) {
            case 2:
                config.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                break;
            case 3:
                config.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                break;
            default:
                config.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                break;
        }
        // Timeouts of 1–60 s are kept and anything else becomes 30 s. For example, 90 gives 30000
        // ms and 10 gives 10000 ms.
        config.setHttpTimeOut((para.timeOut >= 1 && para.timeOut <= 60 ? para.timeOut : 30)
                * 1000);
        config.setSensorEnable(true);
        config.setNeedAddress(!para.notAddress);
        config.setMockEnable(true);
        //相对地址按当前页面地址解析
        if (!TextUtils.isEmpty(para.postToUrl)
                && !URLUtil.isHttpsUrl(para.postToUrl)
                && !URLUtil.isHttpUrl(para.postToUrl)) {
            WebView wb = ui.getWebView();
            if (wb != null) {
                try {
                    URL url = new URL(wb.getUrl());
                    url = new URL(url, para.postToUrl);
                    para.postToUrl = url.toString();
                } catch (Exception e) {
                    //解析失败就算了。
                }
            }
        }
        // `ct` is non-null only when the post target is an http(s) URL. That choice decides
        // whether the listener also posts each result.
        Context ct = !TextUtils.isEmpty(para.postToUrl)
                && (URLUtil.isHttpsUrl(para.postToUrl)
                || URLUtil.isHttpUrl(para.postToUrl)) ? ui.getApplicationContext() : null;
        // The old listener is unregistered so results from the replaced request no longer reach
        // its callback.
        if (this.locationListener != null) {
            this.locationClient.unRegisterLocationListener(this.locationListener);
        }
        this.locationListener = new LocationResultListener(ct == null ? resultCallback : (result, error) -> {
            postLocationResult(resultCallback, ct, para, result, error);
        });
        this.locationClient.setLocationOption(config);
        this.locationClient.setLocationListener(this.locationListener);
        this.locationClient.startLocation();
    }

    /**
     * 把定位发送到指定的网络地址去。
     * @param callback js接口回调
     * @param ui 发送请求用的Context
     * @param para 请求参数
     * @param locationResult 定位结果
     * @param jsError 定位失败的错误消息
     */
    private void postLocationResult(
            BiCallback<LocationResult, String> callback,
            Context ui,
            LocationParams para,
            LocationResult locationResult,
            String jsError) {
        // The script callback is answered first, and the network post follows.
        if (callback != null) {
            callback.call(locationResult, jsError);
        }
        // A result is turned into a map by a JSON round trip. A failure instead sends
        // {"errorCode": 2, "errorMessage": <text>}.
        Map<String, Object> param = locationResult != null ? Utils.fromJsonTyped(
                Utils.toJson(locationResult),
                new StringObjectMapToken())
                : new HashMap<>(2);
        if (locationResult == null) {
            param.put("errorCode", 2);
            param.put("errorMessage", jsError);
        }
        // The post has a 5 s timeout, and its response is not examined.
        Http.with(ui)
                .load("POST", para.postToUrl)
                .setTimeout(5000)
                .setBody(param)
                .send();
    }


    /**
     * 获取当前位置
     *
     * @param params 请求的参数
     * @param ui 页面ui对象
     * @param ajaxCall 结果回调对象
     */
    public void getCurrentPosition(JSONObject params, BaseActivity ui, AjaxCall ajaxCall) {
        // Unparsable parameters end the call without a reply.
        final LocationParams para = Utils.fromJson(params.toString(), LocationParams.class);
        if (para == null) {
            return;
        }
        this.requestLocation(para, ui, (locationResult, jsError) -> {
            deliverLocation(ajaxCall, para, locationResult, jsError);
        });
    }


    /**
     * 停止持续定位。然后立即返回调用成功
     *
     * @param params 请求的参数
     * @param ui 页面ui对象
     * @param ajaxCall 结果回调对象
     */
    public void stop(JSONObject params, BaseActivity ui, AjaxCall ajaxCall) {
        // Stops positioning and removes the foreground notification while keeping the client for
        // reuse. It replies 0 even when nothing was running.
        if (this.locationClient != null) {
            locationClient.stopLocation();
            locationClient.disableBackgroundLocation(true);
        }
        PluginHelper.reply(0, "", ajaxCall);
    }

    /**
     * 真正定位前的预处理。
     *
     * @param para 定位的请求参数
     * @param ui 需要检测地理定位权限
     * @param resultCallback 定位结果回调
     */
    public void requestLocation(
            final LocationParams para,
            final BaseActivity ui,
            final BiCallback<LocationResult, String> resultCallback) {
        if (para == null) {
            return;
        }
        // Without stored consent, a result marked unsuccessful is returned. deliverLocation turns
        // it into code 1.
        if (!PluginHelper.isAgreed(ui)) {
            //用户未同意协议
            if (resultCallback != null) {
                LocationResult error = new LocationResult();
                error.success = false;
                resultCallback.call(error, null);
            }
            return;
        }
        //只申请精确定位权限，然后watch时再次申请后台定位权限
        ui.askPermissions((granted, has) -> {
            requestBackgroundPermission(
                    para,
                    ui,
                    resultCallback,
                    granted,
                    has);
        }, new String[]{"android.permission.ACCESS_FINE_LOCATION"});
    }
}
