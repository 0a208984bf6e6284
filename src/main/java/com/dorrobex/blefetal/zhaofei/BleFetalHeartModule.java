package com.dorrobex.blefetal.zhaofei;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own, so any behaviour or ordering between calls such as scanning,
 * connecting and monitoring is decided by FetalHeartService.
 */
public class BleFetalHeartModule extends UZModule {

    /**
     * The web view is handed to the base class, which ties this module to the page that calls it.
     */
    public BleFetalHeartModule(UZWebView webView) {
        super(webView);
    }

    /**
     * 初始化
     *
     * @param moduleContext
     */
    public void jsmethod_initManager(UZModuleContext moduleContext) {
        FetalHeartService.obtain().initManager(moduleContext);
    }

    /**
     * 扫描蓝牙
     *
     * @param moduleContext
     */
    public void jsmethod_scanDevice(UZModuleContext moduleContext) {
        FetalHeartService.obtain().scanDevice(moduleContext);
    }

    /**
     * 获取连接的设备
     *
     * @param moduleContext
     */
    public void jsmethod_getPeripheral(UZModuleContext moduleContext) {
        FetalHeartService.obtain().getPeripheral(moduleContext);
    }

    /**
     * 连接
     *
     * @param moduleContext
     */
    public void jsmethod_connectBt(UZModuleContext moduleContext) {
        FetalHeartService.obtain().connectBt(moduleContext);
    }

    /**
     * 断开连接
     *
     * @param moduleContext
     */
    public void jsmethod_disConnectBt(UZModuleContext moduleContext) {
        FetalHeartService.obtain().disConnectBt(moduleContext);
    }

    /**
     * 胎心数据监听
     *
     * @param moduleContext
     */
    public void jsmethod_heartEventListener(UZModuleContext moduleContext) {
        FetalHeartService.obtain().heartEventListener(moduleContext);
    }

    /**
     * 开始监测
     *
     * @param moduleContext
     */
    public void jsmethod_startMonitorFHRandSound(UZModuleContext moduleContext) {
        String folderPath = this.makeRealPath("fs://");
        FetalHeartService.obtain().startMonitorFHRandSound(moduleContext, folderPath);
    }

    /**
     * 停止监测
     *
     * @param moduleContext
     */
    public void jsmethod_stopMontiorFHRandSound(UZModuleContext moduleContext) {
        FetalHeartService.obtain().stopMontiorFHRandSound(moduleContext);
    }

    /**
     * 开启实时声音
     *
     * @param moduleContext
     */
    public void jsmethod_startRealSound(UZModuleContext moduleContext) {
        FetalHeartService.obtain().startRealSound(moduleContext);
    }

    /**
     * 结束实时声音
     *
     * @param moduleContext
     */
    public void jsmethod_stopRealSound(UZModuleContext moduleContext) {
        FetalHeartService.obtain().stopRealSound(moduleContext);
    }

    /**
     * 宫缩置零
     *
     * @param moduleContext
     */
    public void jsmethod_tocoReset(UZModuleContext moduleContext) {
        FetalHeartService.obtain().tocoReset(moduleContext);
    }

    /**
     * 设置胎动标记
     *
     * @param moduleContext
     */
    public void jsmethod_setFM(UZModuleContext moduleContext) {
        FetalHeartService.obtain().setFM(moduleContext);
    }

    /**
     * The page closes: its bond and pairing events stop.
     */
    @Override
    protected void onClean() {
        // The base cleanup runs before the receiver is removed from the service.
        super.onClean();
        FetalHeartService.obtain().unregisterReceiver();
    }




    /**
     * 赋值
     *
     * @param jsonObject
     * @param key
     * @param value
     */
    private void setJSONObject(JSONObject jsonObject, String key, Object value) {
        // A JSONException from put is caught and only printed, so the caller carries on, and the
        // key may be missing from the object.
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
