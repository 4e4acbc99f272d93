/*
 * Keeps the process-wide cache settings and one lock that names the single web view allowed to use
 * the file cache. It also forwards log text to a Unity object once a log method is set. A caller
 * sets parameters with SetCacheParams, takes the lock with LockCache, then calls EnableCache with
 * the same name; UnlockCache releases the lock. All fields are static, so every caller shares one
 * lock and one set of parameters.
 */
package com.dralanix.uniwebview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

//webview缓存处理，主要通过替换 webview 的 client，接管 webview 的请求，实现定制缓存
//相比 WebSettings 的缓存机制，此办法可灵活控制到文件级别缓存
//1。外部指定日志接口，便于调试
//2。外部可自定义缓存参数：类型（子目录）、记录文件、文件数上限、关注的文件格式
//3。同一时间只有一个 webview 可锁定并启用缓存
public class JfWrap {    
    /**
     * Unity object that receives log text; Log sends nothing until SetLogMethod gives a method
     * name.
     */
    private static String _uniGoName     = "TestWebView";
    private static String _uniLogMethod  = null;
    /**
     * Name of the web view holding the lock; null means the lock is free.
     */
    static String _viewName     = null;
    static String _cacheInfoName= "info.txt";
    static String _cacheType    = null;
    static String _careExtFormat= "png;mp3;";
    /**
     * Passed to each new JinWebClient as its record limit; cleaning starts once the record count
     * reaches it.
     */
    static int _cacheFileNum    = 10000;

    JfWrap() {}

    public static void Log(String str)
    {
        if(_uniLogMethod != null)
        {
            UnityPlayer.UnitySendMessage(_uniGoName, _uniLogMethod, str);
        }        
    }

    //标识日志,清晰是那个包
    public static void SetLogMethod(String uniGoName, String uniLogMethod)
    {
        _uniGoName = uniGoName;
        _uniLogMethod = uniLogMethod;
        Log("JfWrap make by alex 2023.5.19.v1");
    }

    //启用缓存接管,默认绑定该接管,外部调用使用 lock/unlock 对防止 webview回调交错
    //返回:ok 绑定成功,fail 占线未绑定成功
    public static String LockCache(String viewName)
    {
        String RetStr = null;

        // The first caller wins. A second lock returns fail until UnlockCache clears it, even if
        // it uses the same name.
        if(_viewName == null)
        {            
            _viewName = viewName;
            RetStr = "ok";
            Log("锁定:" + viewName);
        }
        else
        {
            RetStr = "fail";
        }
        return RetStr;
    }

    public static void UnlockCache(String viewName)
    {
        if(_viewName != null)
        {
            // Only the holder's name releases the lock; a null or different name leaves the lock
            // held and logs nothing.
            if(viewName != null && _viewName.compareTo(viewName) == 0)
                {
                    _viewName = null;
                    Log("解锁:" + viewName);
                }
        }    
    }

    //为已锁定的 webview 替换 client，接管其请求做缓存
    public static void EnableCache(String viewName)
    {
        // Only the locked view can get the caching client; for any other name the call just logs
        // both names.
        if(_viewName != null && viewName != null && _viewName.compareTo(viewName) == 0)
        {
            Activity _act = UnityPlayer.currentActivity;
            _viewName = viewName;
            // The client swap touches the WebView, so it is posted to the UI thread and runs after
            // this method returns.
            _act.runOnUiThread(new Runnable(){
                public void run(){
                    // This runs later on the UI thread and looks up the view that was named, even
                    // if the lock has moved since.
                    UniWebViewDialog dialog = UniWebViewManager.getInstance().getUniWebViewDialog(viewName);                
                    if(dialog != null) {
                        // The parameters are read when the runnable runs, so a SetCacheParams call
                        // made before then still applies to this client.
                        String cacheDir = GetCacheDir(_cacheType);
                        JinWebClient client = new JinWebClient(dialog, cacheDir, _cacheInfoName, _cacheFileNum, _careExtFormat);
                        dialog.getWebView().setClient(client);
                    }               
                }
            });
        }
        else
        {
            Log(String.format("非锁定%s, 已锁定%s，如有多缓存需求，请升级。alex 20230520", viewName, _viewName));
        }
        
    }


    /**
     * Logs the three app storage paths for comparison; the cache itself uses only the external
     * cache dir.
     */
    public void Test(){
        //java 中提供了3种 路经，C# 中是具名使用
		Log("getFilesDir:" + UnityPlayer.currentActivity.getFilesDir()); //内卡
		Log("getCacheDir:" + UnityPlayer.currentActivity.getCacheDir()); //内卡
		Log("getExternalCacheDir:" + UnityPlayer.currentActivity.getExternalCacheDir()); //外卡
    }

    //因unity 沙盒特化，假定unity都基于 Activity.getExternalCacheDir
    //C#的路径转换要注意
    //

/***
    {
        type:character, scene, monster
        infoName: web31.txt
        fileNum: 1000
        careExtFormat: "png;mp3;"
    }
 */    
    public static void SetCacheParams(String jsonCacheParam){
        // A null argument leaves every parameter unchanged.
        if(jsonCacheParam != null){
            try {
                // Keys missing from the JSON keep their current values. Fields are set in order,
                // so if a later key fails to parse, for example a fileNum that is not a number,
                // the earlier fields have already changed.
                JSONObject params = new JSONObject(jsonCacheParam);
                if(params.has("type"))
                { _cacheType = params.getString("type"); }
                
                if(params.has("infoName"))
                { _cacheInfoName = params.getString("infoName"); }

                if(params.has("fileNum"))
                { _cacheFileNum = params.getInt("fileNum"); }
                
                if(params.has("careExtFormat"))
                { _careExtFormat = params.getString("careExtFormat"); }

                Log(String.format("SetCacheParams:%s %s %s %s", _cacheType, _cacheInfoName, _cacheFileNum, _careExtFormat));
            } catch (Exception e) {
                e.printStackTrace();
                Log(String.format("SetCacheParams Err:%s", e.toString()));
            }            
        }
    }
    //cache 目录结构
    //dir
    //dir/cache/web1.txt
    //dir/cache/a.png
    private static String GetCacheDir(String cacheType){
        // Example: type "monster" gives <external cache dir>/JinCache/monster, while a null or
        // empty type gives the JinCache root.
        String cacheDir = UnityPlayer.currentActivity.getExternalCacheDir() + "/JinCache";
        if(cacheType != null && cacheType.compareTo("") != 0)
        {
            cacheDir += "/" + cacheType;
        }
        return cacheDir;
    }
    

    //清理指定级缓存，会有同步于否的问题
    public static void ClearCache(String cacheType){
        Log("-------ClearCache begin:" + cacheType);
        // A null or empty type resolves to the JinCache root, so this removes the files and record
        // files of every type.
        String cacheDir = GetCacheDir(cacheType);
        MyFile.DelDir(cacheDir);
        Log("-------ClearCache end:" + cacheType);
    }
}
