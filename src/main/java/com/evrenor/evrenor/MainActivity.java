/*
 * Hosts a bundled HTML page in an X5 web view and exposes this activity to it as the JavaScript
 * object "android", so the page can pick and upload media, read location, pay, share, download
 * files, open native screens and read app info. Results go back to the page through executeJs,
 * which quotes each argument and runs "name(args)" on the UI thread. The media flows share three
 * flags: a JS entry point sets them, and the picker result handler and uploadUtil read them later,
 * so a second request made before the first returns overwrites the first one's settings.
 * Background work reports progress through mHandler, which drives a single SVProgressHUD.
 */
package com.evrenor.evrenor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.exiar2.media_selector.PictureSelectorManager;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.open.hule.library.entity.AppUpdate;
import com.open.hule.library.utils.UpdateManager;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.scanz.scanz.zbar.ScanzCaptureActivity;
import com.tencent.smtt.sdk.ValueCallback;
import com.evrenor.evrenor.KaiTuoZheOne.KTZ_MainActivity;
import com.evrenor.evrenor.PioneerOne.PoMainActivity;
import com.evrenor.evrenor.PioneerOne.PoTrjMainActivity;
import com.evrenor.evrenor.PioneerOne.PoZppcMainActivity;
import com.evrenor.evrenor.alipay.AlipayHelper;
import com.evrenor.evrenor.mooncar.MainActivity_MoonCar;
import com.evrenor.evrenor.tools.AppUtils;
import com.evrenor.evrenor.tools.ApplicationUtils;
import com.evrenor.evrenor.tools.BrowserUtils;
import com.evrenor.evrenor.tools.FilesUtils;
import com.evrenor.evrenor.tools.Helper.LocalStorageHelper;
import com.evrenor.evrenor.tools.Helper.LoginHelper;
import com.evrenor.evrenor.tools.KeyBoardGroup.SoftKeyBoardListener;
import com.evrenor.evrenor.tools.NetRequestGroup.Encryption.HttpAuthToken;
import com.evrenor.evrenor.tools.NetRequestGroup.NetRequest;
import com.evrenor.evrenor.tools.NetRequestGroup.NetworkTools;
import com.evrenor.evrenor.tools.NetRequestGroup.RequestInterface;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionCheckEvent;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionHelper;
import com.evrenor.evrenor.tools.PicUtils;
import com.evrenor.evrenor.tools.QWebviewGroup.BaseActivity;
import com.evrenor.evrenor.tools.QWebviewGroup.WebHelper;
import com.evrenor.evrenor.tools.QWebviewGroup.X5WebView;
import com.evrenor.evrenor.tools.RandomUtils;
import com.evrenor.evrenor.tools.StatusController;
import com.evrenor.evrenor.tools.SystemUtils.ThreadUtils;
import com.evrenor.evrenor.tools.ToastUtils;
import com.evrenor.evrenor.tools.dialogView.ButtonDialogUtils;
import com.evrenor.evrenor.wxapi.WXEntryActivity;
import com.evrenor.evrenor.wxapi.WXPayEntryActivity;
import com.evrenor.evrenor.wxapi.WXResponse;
import com.vincent.videocompressor.VideoCompress;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.BitmapCallback;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity{

    /**
     * Request key and values for the payment call; startPay compares the way argument only with
     * the WeChat value, so any other value takes the Alipay branch.
     */
    final String req_key_pay_way = "pay_type"; // 支付途径
        final String req_val_pay_way_wx = "1"; // 微信支付标致
        final String req_val_pay_way_alipay = "2"; // 支付宝支付标致
        final String req_key_pay_type = "type"; // 支付地址
        /**
         * Distinct message codes for mHandler; each one picks which HUD action handleMessage
         * performs.
         */
        private final int Handler_Flag_Progress_Show = 1;
        private final int Handler_Flag_Download_Progress_Successful = 2;
        private final int Handler_Flag_Upload_Successful = 4;
        private final int Handler_Flag_Progress_Error = 3;
        /**
         * String codes that startApp matches against the page's appID; being compile-time
         * constants, they can be used as switch case labels.
         */
        private final String strAppID_TuoHuangZhe = "0";
        private final String strAppID_KaiTuoZhe = "1";
        private final String strAppID_MoonCar = "2";
        private final String strAppID_TuoLaJi = "3";
        private final String strAppID_LaoYeChe = "4";
        private final String strAppID_ZhengQiJi = "5";
        private final String strAppID_PingHengChe = "6";
        private final String strAppID_DanGang = "7";

        /**
         * One HUD instance is shared by every save, compress and upload flow, so a new "show"
         * replaces whatever status is on screen.
         */
        private SVProgressHUD svProgressHUD;
        /**
         * Bottom sheet for choosing video capture or video file; startVideoRecord builds it on
         * first use and reuses it afterwards.
         */
        private Dialog buttonDialogUtils;
        private ImageView testImageView;
        private final String tag = "MainActivity";
        /**
         * Parent of the rootLayout view, together with its top padding as it was right after
         * setContentView, so setFullSrceen can add the status-bar inset or take it away starting
         * from that saved value.
         */
        private ViewGroup rootLayout;//根部局
        private int rootPaddingTop;
        /**
         * Web view taken from WebHelper in initView; every native-to-page call in this class goes
         * through it.
         */
        X5WebView mWebView;

       //进度提示处理
       private Handler mHandler = new Handler() {
           // Runs on the thread that owns the handler's looper when messages are posted, so
           // background callbacks can update the HUD. msg.obj is cast to String, so senders of the
           // show and error codes must attach the text.
           @Override
           public void handleMessage(Message msg) {
               super.handleMessage(msg);
               switch (msg.what)
               {
                   case Handler_Flag_Progress_Show:
                       svProgressHUD.showWithStatus((String) msg.obj, SVProgressHUD.SVProgressHUDMaskType.Black);
                       break;
                   case Handler_Flag_Download_Progress_Successful:
                       svProgressHUD.dismiss();
                       ToastUtils.normalToast(MainActivity.this, (String) msg.obj);
                       break;
                   case Handler_Flag_Progress_Error:
                       svProgressHUD.dismissImmediately();
                       svProgressHUD.showErrorWithStatus((String) msg.obj, SVProgressHUD.SVProgressHUDMaskType.Black);
                       break;
                   case Handler_Flag_Upload_Successful:
                       svProgressHUD.dismiss();
                       break;
               }
           }
       };
       /**
        * Created with a reference to this activity when the activity object is constructed;
        * startPay hands it the order string on the Alipay path.
        */
       AlipayHelper alipayHelper = new AlipayHelper(this);
        /**
         * Shared flags for the picker result: isPicCrop chooses the cropped path over the
         * original, isPicSelect chooses which JS callback receives the upload result, and
         * isUseQNUpload chooses the object-store upload over the direct multipart post.
         */
        private boolean isPicCrop = false;
       private boolean isPicSelect =false;
       private boolean isUseQNUpload=false;

    /**
     * Makes the status bar translucent before inflating the layout, then records the root's top
     * padding before StatusController.setStatusHeight changes it, so the untouched value is
     * available later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //传入自定义的activity将根据不同的操作系统设置不同的状态栏
        StatusController.translucentStatusBar(this);
        setContentView(R.layout.activity_main);
        rootLayout = (ViewGroup)findViewById(R.id.rootLayout).getParent();
        rootPaddingTop = rootLayout.getPaddingTop();
        StatusController.setStatusHeight(this);
        StatusController.changeStatusTextColor(this,true);
        //初始化控件
        initView();
    }

    //======================================================\\
    //=============================控件初始化=============================\\
    //======================================================\\

    private void initView() {
        // Turns on hardware acceleration for the window, which video playback and animation in the
        // hosted web view depend on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        System.out.println("获取oaid是否成功："+ ApplicationUtils.isSupportOaid());

        testImageView = findViewById(R.id.testImageView);
        svProgressHUD = new SVProgressHUD(this);
        //测试按钮1
        findViewById(R.id.testBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullSrceen("1");
            }
        });
        //测试按钮2
        findViewById(R.id.testBtn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullSrceen("0");
            }
        });
        // instanceView must run before getWebView, because getWebView returns the view that
        // instanceView created for this activity.
        WebHelper.instanceView(this);
        mWebView=WebHelper.getWebView();

        LinearLayout linearLayout=findViewById(R.id.webView);
        linearLayout.addView(mWebView);
        //设置根视图
        mWebView.setRootView(this,(FrameLayout) findViewById(R.id.fl_video));

        //监听键盘方法
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                executeJs("keyBoardState",new String[]{"1",AppUtils.Px2Dp(MainActivity.this,height)+""});
            }

            @Override
            public void keyBoardHide(int height) {
                executeJs("keyBoardState",new String[]{"0",AppUtils.Px2Dp(MainActivity.this,height)+""});
            }
        });

        // Registers the bridge before loadUrl, so the page sees window.android when it first
        // loads; only methods marked @JavascriptInterface can be called from the page.
        mWebView.addJavascriptInterface(this, "android");
        mWebView.loadUrl("file:///android_asset/mainHtml/index.html");
        // Runs the version check once at startup; the page can also run it again through the
        // bridge.
        androidUpdate();

        // Must run before any location request, because getPersonalLocation, stopLocation and
        // onDestroy all use mLocationClient and mLocationOption, which are created here.
        initLocation();
    }

    //地理位置声明变量
    //-----------------------
    private AMapLocationClient mLocationClient = null;
    //声明mLocationOption对象
    private AMapLocationClientOption mLocationOption = null;
    //-----------------------


    private void initLocation() {
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位场景为出行
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
        // Applies the transport purpose with a stop followed by a start, as the comment below says
        // the scene mode needs.
        if (null != mLocationClient) {
            mLocationClient.setLocationOption(mLocationOption);
            //设置场景模式后最好调用一次stop，再调用start以保证场景模式生效
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
        }

        //设置定位模式为低功耗模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(false);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(true);

        // Leaves positioning off after setup, so no fixes reach the page until it calls
        // getPersonalLocation.
        stopLocation();
    }

    //声明定位回调监听器
    private AMapLocationListener mLocationListener = new AMapLocationListener() {
        // Receives fixes from the location client; error code 0 is treated as success and
        // forwarded to onLocationChange, while any other code is only logged and the page hears
        // nothing.
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (null != amapLocation) {
                if (amapLocation.getErrorCode() == 0) {
                    Double mLat = amapLocation.getLatitude();
                    Double mLng = amapLocation.getLongitude();
                    String mCity = amapLocation.getCity();
                    String mAddress = amapLocation.getAddress();
                    onLocationChange(mLat,mLng,mCity,mAddress);
                } else {
                    //定位失败
                    Log.e("AmapError","location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }
            }
        }
    };


    //------------------------------------------------JS交互-------------------------------------------------------
    //================================================
    //版本监测更新-----------------------------------------
    @JavascriptInterface
    public void androidUpdate() {
        // Posts the app type through the signed request helper, then reads data.version. An update
        // dialog opens only when the server's version_code is strictly greater than the installed
        // one; for example, server 12 against installed 11 opens it, while 11 against 11 does
        // nothing.
        NetRequest.encryptionRequest("http://app.demo-server.example/index.php/api/v1/getVersion", new String[]{HttpAuthToken.getStringArg("apptype", "android")}, new RequestInterface() {
            //请求成功
            @Override
            public void success(int responseCode, InputStream inputStream) {
                JSONObject jsonObject = NetworkTools.streamToJson(inputStream);
                // An unreadable body is routed to failed, which does nothing here, so a failed
                // check stays silent.
                if (jsonObject == null) {
                    failed(responseCode);
                    return;
                }
                System.out.println("获取到的参数(获取最新版本)：---  " + jsonObject.toString());
                try {
                    // Any code other than "1" is only logged; a missing key or wrong type throws
                    // JSONException, which is caught below and printed.
                    if (jsonObject.getString("code").equals("1")) {
                        JSONObject mData = jsonObject.getJSONObject("data");
                        JSONObject vData = mData.getJSONObject("version");
                        int vCode = vData.getInt("version_code");
                        //获取app的版本号
                        int versionCode = AppUtils.getVersionCode(MainActivity.this);
                        if (vCode > versionCode) {
                            String vName = vData.getString("version");
                            String vUrl = vData.getString("url");
                            String vInfo = vData.getString("content");
                            AppUpdate appUpdate = new AppUpdate.Builder()
                                    .newVersionUrl(vUrl)
                                    .newVersionCode(vName)
                                    .updateResourceId(R.layout.dialog_update)
                                    .updateTitle(R.string.update_title)
                                    .updateContentTitle(R.string.update_content_lb)
                                    .updateInfo(vInfo)
                                    .fileSize("--")
                                    .isSilentMode(false)
                                    .forceUpdate(0)
                                    .md5("")
                                    .build();
                            new UpdateManager().startUpdate(MainActivity.this, appUpdate);
                        }
                    } else {
                        System.out.println("获取版本号失败：" + jsonObject.getString("code"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void failed(int code) {
            }
        });
    }

    //相册选择图片-单选
    @JavascriptInterface
    public void getPicPath(String selectCount, String isNeedQNUp)
    {
        // Opens the picker for one image without cropping; the result arrives later in
        // onResultCallbackListener, which reads the flags set here.
        System.out.println("触发选择原始图片， isUseQN："+isNeedQNUp);
        // Only the exact string "1" selects the object-store upload; any other value uses the
        // multipart post.
        isUseQNUpload = isNeedQNUp.equals("1");
        isPicSelect = true;
        PictureSelectorManager manager = new PictureSelectorManager(this,onResultCallbackListener);
        manager.maxSelectNum = 1;
        manager.setContentType(PictureSelectorManager.MediaContentType.ofImage);
        manager.isCropEnable = false;
        isPicCrop = false;
        manager.showMediaSelect();
    }

    /**
     * Overloads for pages that pass fewer arguments; both end in the two-argument getPicPath, with
     * direct upload ("0") as the default.
     */
    @JavascriptInterface
    public void getPicPath(String maxSelect)
    {
        System.out.println("触发 getPicPath(String maxSelect)");
        getPicPath(maxSelect,"0");
    }
    
    @JavascriptInterface
    public void ImgetSeveralPicPath()
    {
        System.out.println("触发 ImgetSeveralPicPath");
        getPicPath("1");
    }

    /**
     * Calls the single-image picker with a count of "1" and passes the upload choice through.
     */
    @JavascriptInterface
    public void ImgetSeveralPicPath(String isNeedQNUp)
    {
        System.out.println("触发 ImgetSeveralPicPath(String isUseQN)， isUseQN："+isNeedQNUp);
        getPicPath("1",isNeedQNUp);
    }

    //相册选择图片-裁剪
    @JavascriptInterface
    public void getTailorPicPath(String X,String Y)
    {
        // Opens the picker with cropping at a fixed X by Y aspect that the user cannot change. X
        // and Y must be decimal integers, otherwise Integer.parseInt throws NumberFormatException.
        System.out.println("触发选择裁剪图片，宽度: "+X+"， 高度："+Y);
        PictureSelectorManager manager = new PictureSelectorManager(this,onResultCallbackListener);
        manager.setContentType(PictureSelectorManager.MediaContentType.ofImage);
        manager.maxSelectNum = 1;
        manager.isCropEnable = true;
        isPicCrop = true;
        isPicSelect = true;
        // Cropped images always take the direct multipart upload.
        isUseQNUpload = false;
        manager.cropX = Integer.parseInt(X);
        manager.cropY = Integer.parseInt(Y);
        manager.isCropChangeEnable = false;
        manager.showMediaSelect();

    }

    /**
     * Shared by the image picker and the video-file picker. It turns the picked item into a local
     * path and hands only the first one to uploadUtil. An empty result does nothing, so the HUD is
     * never shown.
     */
    private OnResultCallbackListener onResultCallbackListener = new OnResultCallbackListener() {
        @Override
        public void onResult(List<LocalMedia> result) {

            if (!result.isEmpty()) {
                List<Object> stringList = new ArrayList<Object>();
                for (LocalMedia localMedia : result) {
                    // A cropped pick uses the crop output file, otherwise the original media path
                    // as resolved by PicUtils.
                    if (isPicCrop) {
                        String path = localMedia.getCutPath();
                        stringList.add(path);
                    }else {
                        String path = PicUtils.getLocalMediaPath(localMedia);
                        stringList.add(path);
                        System.out.println("获取原图片地址："+path);
                    }
                }
                // The JS callback name also tells uploadUtil what to do: "getPicPath" triggers
                // image rotation fix-up and compression, while "startVideoRecord" uploads the file
                // unchanged.
                String jsFunName = isPicSelect?"getPicPath":"startVideoRecord";
                uploadUtil(jsFunName,(String) stringList.get(0));
            }
        }
    };

    //录制或选择视频并上传
    private final int REQUEST_VIDEO = 4;
    /**
     * Sets the flags for a video flow, meaning no image handling and an object-store upload, then
     * asks for camera, storage and audio permission before showing the choice sheet.
     */
    @JavascriptInterface
    public void startVideoRecord()
    {
        System.out.println("触发获取视频");
        isPicSelect = false;
        isPicCrop = false;
        isUseQNUpload = true;
        checkLocalPermission(new PermissionCheckEvent() {
            @Override
            public void permissionSuccess() {
                // The sheet and its listener are built once; later calls reuse them, and the
                // listener closes the sheet after any button press.
                if(buttonDialogUtils == null)
                {
                    buttonDialogUtils = ButtonDialogUtils.getBottomDialog(MainActivity.this,new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            switch (v.getId())
                            {
                                case R.id.dialog_button_album:
                                {
                                    // This button starts the system camera in video mode with a
                                    // 30-second limit; the clip comes back through
                                    // onActivityResult under REQUEST_VIDEO and is compressed
                                    // before it is uploaded.
                                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,30);//时长限制
                                    startActivityForResult(intent,REQUEST_VIDEO);
                                }
                                break;

                                case R.id.dialog_button_files:
                                {
                                    // This button opens the picker for one existing video without
                                    // its capture option; the clip goes through
                                    // onResultCallbackListener and is uploaded without
                                    // compression.
                                    PictureSelectorManager manager = new PictureSelectorManager(MainActivity.this,onResultCallbackListener);
                                    manager.setContentType(PictureSelectorManager.MediaContentType.ofVideo);

                                    manager.maxSelectNum = 1;
                                    manager.isShowCaptrue = false;

                                    manager.showMediaSelect();
                                }
                                break;
                            }
                            buttonDialogUtils.dismiss();
                        }
                    });
                }
                buttonDialogUtils.show();
            }

            @Override
            public void permissionFailed() {
                Toast.makeText(MainActivity.this,"缺少权限，无法使用录像功能",Toast.LENGTH_SHORT).show();
            }
        });
    }

    //获取经纬度
    @JavascriptInterface
    public void getPersonalLocation(String isClose)
    {
        // After location permission is granted: "1" stops updates, "2" starts continuous updates
        // and any other value asks for one fix. Fixes reach the page as getPersonalLocation(lat,
        // lng, city, address).
        System.out.println("触发变更地理位置: "+isClose);
        checkLocationPermission(new PermissionCheckEvent() {
            @Override
            public void permissionSuccess() {
                if (isClose.equals("1"))
                {
                    stopLocation();
                }else if (isClose.equals("2"))
                {
                    setContinuedLocation();
                }else {
                    setOnceLocation();
                }
            }

            @Override
            public void permissionFailed() {
                ToastUtils.normalToast(MainActivity.this,"缺少定位权限，无法获取定位信息");
            }
        });
    }

    //停止定位
    private void stopLocation()
    {
        // Stops the client but leaves its options unchanged, so the next startLocation runs with
        // the last mode that was set.
        mLocationClient.stopLocation();
        System.out.println("暂停定位");
    }

    //设置持续定位
    private void setContinuedLocation()
    {
        // Continuous mode, one fix about every 2000 ms, without address lookup, so city and
        // address may come back empty in this mode.
        mLocationOption.setOnceLocation(false);//持续定位的时候必须设置为false
        mLocationOption.setNeedAddress(false);
        mLocationOption.setOnceLocationLatest(false);
        mLocationOption.setInterval(2000);
        startLocation();
        System.out.println("开始持续定位");
    }


    /**
     * Every start goes through here so that the option object is sent to the client again;
     * changing mLocationOption without calling this has no effect on a client that is already
     * running.
     */
    private void startLocation()
    {
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
        System.out.println("开始定位");
    }

    //单次定位
    private void setOnceLocation()
    {
        // A single fix that includes the address, which is why the page receives city and address
        // only reliably in this mode.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocationLatest(false);//是否等待wifi刷新
        startLocation();
        System.out.println("开始单次定位");

    }

    //登录接口
    @JavascriptInterface
    public void getLoginToken()
    {
        // Sends the stored login token to the page, or an empty string if none is stored.
        System.out.println("触发获取登录签名信息");
        executeJs("getLoginToken",new String[]{getLoginTokenOnLocal()});
    }

    //扫码
    private final int REQUEST_SCAN=2;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the flows apart only
     * by these values, so they must stay distinct from each other and from REQUEST_VIDEO.
     */
    private final int REQUEST_LOGIN=3;
    @JavascriptInterface
    public void goScan()
    {
        System.out.println("触发扫码");
        // The scanner's text comes back in onActivityResult under REQUEST_SCAN and is passed to
        // the page's goScan.
        startActivityForResult(new Intent(this,ScanzCaptureActivity.class),REQUEST_SCAN);
    }

    //设置全屏
    @JavascriptInterface
    public void setFullSrceen(final String isFull)
    {
        System.out.println("触发变更全屏状态，isFull："+isFull);
        // Posted to the UI thread because it changes view padding and may be called from the
        // bridge thread as well as from the test buttons. "1" passes false for the fourth
        // StatusController argument, and any other value passes true; both start from the saved
        // rootPaddingTop.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFull.equals("1"))
                {
                    System.out.println("触发全屏");
                    StatusController.setStatusHeight(MainActivity.this,rootLayout,rootPaddingTop,false,false);
                }else {
                    System.out.println("触发非全屏");
                    StatusController.setStatusHeight(MainActivity.this,rootLayout,rootPaddingTop,true,false);
                }
            }
        });
    }

    //退出登录
    @JavascriptInterface
    public void logout()
    {
        System.out.println("触发退出登录");
        // Sends the stored token as a JSON body; a JSONException from put is only printed, and the
        // request still goes out with whatever was added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", LocalStorageHelper.getStorage(this).getString("login_token",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetRequest.sendRequest("http://app.demo-server.example/index.php/api/v1/logout","POST",jsonObject, new RequestInterface() {
            @Override
            public void success(int responseCode, InputStream result) {
                // Any successful network response runs the local logout, whatever the body says;
                // only a transport failure shows a toast.
                LoginHelper.logoutAction(MainActivity.this);
            }
            @Override
            public void failed(int errorCode) {
                ToastUtils.normalToast(MainActivity.this, "网络连接出错");
            }
        });

    }

    //拨打电话
    @JavascriptInterface
    public void actionCall(String call)
    {
        System.out.println("触发拨打电话，需要拨打是的手机号为："+call);
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is requested.
        Intent it = new Intent();
        it.setAction(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + call);
        it.setData(data);
        startActivity(it);
    }

    //获取app 版本号
    @JavascriptInterface
    public void getAppVersion()
    {
        System.out.println("触发获取app版本号");
        // Sends the version name and version code as two string arguments, for example
        // getAppVersion("1.2.0", "12").
        executeJs("getAppVersion",new String[]{AppUtils.getVersionName(this),AppUtils.getVersionCode(this)+""});
    }

    //隐藏 app
    @JavascriptInterface
    public void finishApp()
    {
        // Brings the home screen to the front rather than finishing the activity, so the app only
        // moves to the background.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    //打开浏览器
    @JavascriptInterface
    public void openUrl(String str)
    {
        System.out.println("准备跳转至外部浏览器："+str);
        BrowserUtils.startBrowser(this,str);
    }

    //微信分享
    @JavascriptInterface
    public void weixinShare(String type, String url) {
        // type must parse as an integer, otherwise parseInt throws before any share starts; the
        // outcome reaches the page as weixinShare("1") or weixinShare("0").
        WXEntryActivity.wechatShare(this, Integer.parseInt(type), url, new WXResponse() {
            @Override
            public void success(JSONObject response) {
                System.out.println("成功");
                executeJs("weixinShare",new String[]{"1"});
            }

            @Override
            public void failed(String error) {
                System.out.println("失败");
                executeJs("weixinShare",new String[]{"0"});
            }
        });
    }

    //微信分享二维码
    @JavascriptInterface
    public void weixinShareCodePic(final int type, final int val) {

        System.out.println("触发分享二维码，分享类型："+type);
        // Waits 300 ms on the main thread before capturing the web view, then shares the capture
        // with its top part cut off.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = PicUtils.getScreenPic(mWebView);
                // val is in dp. For example, if Dp2Px turns it into 150 px, a 1080×2000 capture
                // becomes a 1080×1850 image starting at row 150. val must come out below the
                // capture height, because createBitmap rejects a height of zero or less.
                int newVal = AppUtils.Dp2Px(MainActivity.this,val);
                System.out.println("val 的值："+newVal);
                Bitmap bmp = Bitmap.createBitmap(bitmap, 0, newVal, bitmap.getWidth(), bitmap.getHeight()-newVal);
                // The full capture is recycled once the cropped copy exists; the page gets no
                // result from this share, since both callbacks are empty.
                bitmap.recycle();
                WXEntryActivity.wechatSharePic(MainActivity.this, type, bmp, null, new WXResponse() {
                    @Override
                    public void success(JSONObject response) { }
                    @Override
                    public void failed(String error) { }
                });
            }
        },300);
    }

    //保存图片
    @JavascriptInterface
    public void saveImage(final String path) {
        System.out.println("触发保存图片到本地");
        checkExternalPermission(new PermissionCheckEvent() {
            @Override
            public void permissionSuccess() {
                // After storage permission, the HUD is shown through mHandler, and the download
                // and save run on a ThreadUtils worker; each outcome is posted back as a handler
                // message so the HUD changes on the main thread.
                ToastUtils.sendMsg(mHandler,Handler_Flag_Progress_Show, "正在保存...");
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        PicUtils.downloadPic(path, new BitmapCallback() {
                            @Override
                            public void onResponse(Bitmap response, int id) {
                                FilesUtils fileUtils = new FilesUtils();
                                //创建文件夹，必须
                                fileUtils.createSDDir("DemoStudio");
                                // The file is named after the current time in milliseconds with
                                // ".jpg", so two saves in the same millisecond would get the same
                                // name.
                                File saveFile = fileUtils.createSDDir("/DCIM/Camera");
                                if (saveFile.exists()) {
                                    String savePath = saveFile.getPath();
                                    System.out.println("文件夹地址："+savePath);
                                    savePath = savePath + "/" + System.currentTimeMillis() + ".jpg";
                                    boolean isSuccess = PicUtils.saveBmpToPath(response, savePath);
                                    if (isSuccess) {
                                        //发广播通知系统图库更新
                                        ToastUtils.sendMsg(mHandler, Handler_Flag_Download_Progress_Successful, "图片保存地址：" + savePath);
                                        // A media scan follows a successful save, so gallery apps
                                        // can see the new image.
                                        PicUtils.systemFileScan(MainActivity.this, savePath);
                                    }else {
                                        ToastUtils.sendMsg(mHandler, Handler_Flag_Progress_Error, "保存失败" );
                                    }
                                }else {
                                    ToastUtils.sendMsg(mHandler, Handler_Flag_Progress_Error, "保存失败" );
                                }

                                // The downloaded bitmap is recycled on every path once saving has
                                // finished.
                                response.recycle();
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                ToastUtils.sendMsg(mHandler, Handler_Flag_Progress_Error, "下载失败" );
                            }
                        });
                    }
                });
            }
            @Override
            public void permissionFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.normalToast(MainActivity.this, "权限不足，无法使用该功能");
                    }
                });
            }
        });
    }

    //保存文件
    @JavascriptInterface
    public void saveFile(final String url) {
        System.out.println("触发保存文件到本地");
        checkExternalPermission(new PermissionCheckEvent() {
            @Override
            public void permissionSuccess() {
                ToastUtils.sendMsg(mHandler,Handler_Flag_Progress_Show, "正在保存...");
                // The file goes to the downloads folder under the last segment of the URL path;
                // for example "a/b/report.pdf" is saved as "report.pdf". A second save of the same
                // name uses that same path.
                File saveDir = new FilesUtils().createSDDir(Environment.DIRECTORY_DOWNLOADS);
                OkHttpUtils.get().url(url).build().execute(new FileCallBack(saveDir.getPath(), Uri.parse(url).getLastPathSegment()) {
                    @Override
                    public void onResponse(File response, int id) {
                        ToastUtils.sendMsg(mHandler, Handler_Flag_Download_Progress_Successful, "文件保存地址：" + response.getPath());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.sendMsg(mHandler, Handler_Flag_Progress_Error, "下载失败" );
                    }
                });
            }
            @Override
            public void permissionFailed() {
                ToastUtils.normalToast(MainActivity.this, "权限不足，无法使用该功能");
            }
        });
    }


    //检测手机是否安装微信
    @JavascriptInterface
    public void wxExistence() {
        // Replies to the page with "1" if WeChat is installed, otherwise "0".
        boolean isWeixinExist = WXEntryActivity.checkWechatExist(this);
        executeJs("wxExistence", new String[]{isWeixinExist ? "1" : "0"});
    }

    //启动内置app
    @JavascriptInterface
    public void startApp(String appID)
    {

        System.out.println("启动内置应用，id："+appID);

        Intent intent = null;

        // Matches the page's code against the strAppID_ constants; KTZ_MainActivity is given an
        // AppType extra of 0 or 1, and PoMainActivity a flag that tells its two entries apart.
        switch (appID)
        {
            // This code is matched but sets no intent, so nothing opens and no toast is shown.
            case strAppID_TuoHuangZhe: //托黄者
                break;
            case strAppID_KaiTuoZhe: //开拓者
            {
                intent = new Intent(this, KTZ_MainActivity.class);
                intent.putExtra("AppType", 0);
            }
            break;
            case strAppID_MoonCar://月球车
            {
                intent = new Intent(this, MainActivity_MoonCar.class);
            }
            break;
            case strAppID_TuoLaJi://拓荒者拖拉机
            {
                intent = new Intent(this, PoTrjMainActivity.class);
            }
            break;
            case strAppID_LaoYeChe://拓荒者老爷车
            {
                intent = new Intent(this, PoMainActivity.class);
                intent.putExtra(PoMainActivity.intent_key_isDanGang,false);
            }
            break;
            case strAppID_DanGang://拓荒者单刚
            {
                intent = new Intent(this, PoMainActivity.class);
                intent.putExtra(PoMainActivity.intent_key_isDanGang,true);
            }
            break;
            case strAppID_ZhengQiJi: //拓荒者蒸汽机
            {
                intent = new Intent(this, PoZppcMainActivity.class);
            }
            break;
            case strAppID_PingHengChe:  //开拓者平衡车
            {
                intent = new Intent(this, KTZ_MainActivity.class);
                intent.putExtra("AppType", 1);
            }
            break;
            // Codes not listed show the currentCtrl_unuse string and leave the intent null.
            default:
                ToastUtils.normalToast(this, getResources().getString(R.string.currentCtrl_unuse));
        }

        // Only a chosen screen goes on to the Bluetooth permission check.
        if(intent != null)
        {
            TurnToBTApp(intent);
        }
    }

    //判断蓝牙相关权限，之后跳转到蓝牙APP
    private void TurnToBTApp(final Intent intent)
    {
        // Starts the screen only after the Bluetooth and location permissions are granted;
        // otherwise the page stays where it is and a toast explains why.
        checkBTPermission(new PermissionCheckEvent() {
            @Override
            public void permissionSuccess() {
                startActivity(intent);
            }
            @Override
            public void permissionFailed() {
                showBTPermissionDenied();
            }
        });
    }

    //显示蓝牙操作界面被禁止的提示
    private void showBTPermissionDenied()
    {
        // Posted to the UI thread because the permission callback's thread is not fixed here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.normalToast(MainActivity.this, getResources().getString(R.string.permissionDenied_startApp));
            }
        });
    }

    //开始支付
    @JavascriptInterface
    public void startPay(final String orderNo, final String way, final String type) {         // way：1.微信 2.支付宝
        System.out.println("触发支付接口，途径："+way+"，订单号："+orderNo+", 支付类型："+type);
        // Four signed arguments: the payment type, the stored login token, the way ("1" or "2")
        // and the order number.
        String[] msg = new String[]{
                HttpAuthToken.getStringArg(req_key_pay_type,type),
                HttpAuthToken.getStringArg("token",getLoginTokenOnLocal()),
                HttpAuthToken.getStringArg(req_key_pay_way,way),
                HttpAuthToken.getStringArg("order_no",orderNo)
        };
        NetRequest.encryptionRequest("http://app.demo-server.example/index.php/api/payment/pay", msg, new RequestInterface() {
            @Override
            public void success(int responseCode, InputStream result) {
                JSONObject jsonObject = NetworkTools.streamToJson(result);
                if (jsonObject == null) {
                    failed(responseCode);
                    return;
                }
                System.out.println("获取到的参数(支付信息)：---  " + jsonObject.toString());
                try {
                    if (jsonObject.getString("code").equals("1")) {
                        // The WeChat path needs five fields from the data object; the other path
                        // passes data as a string to the Alipay helper. Both report through
                        // payResp.
                        if (way.equals(req_val_pay_way_wx)) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            WXPayEntryActivity.startWXPayRequest(MainActivity.this, data.getString("partnerid"),
                                    data.getString("prepayid"), data.getString("noncestr"),
                                    data.getString("timestamp"),
                                    data.getString("sign"), payResp);
                        } else {
                            alipayHelper.startAliPayRequest(jsonObject.getString("data"), payResp);
                        }
                    } else {
                        // A non-"1" code sends the server's msg to the page as startPay("0", msg).
                        failedPay(jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing or mistyped field also ends as a failed payment on the page, with
                    // a fixed message.
                    failedPay("订单支付失败");
                }
            }
            @Override
            public void failed(int errorCode) {
                failedPay("网络连接出错");
            }
        });
    }

    //发起登录请求
    @JavascriptInterface
    public void startLogin() {
        // The login screen's reply comes back in onActivityResult under REQUEST_LOGIN.
        Intent intent = new Intent(MainActivity.this, LoginMainActivity.class);
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    //开启无操作监测的其他网页
    @JavascriptInterface
    public void startOtherWeb(String url) {
        System.out.println("触发调起无操作网页，内容为："+url);
        // Opens the given URL in WebviewActivity under the other-web mode flag.
        Intent intent = new Intent(MainActivity.this, WebviewActivity.class);
        intent.putExtra(WebviewActivity.type_flag_key, WebviewActivity.type_flag_val_other_web);
        intent.putExtra(WebviewActivity.type_other_url_key,url);
        startActivity(intent);
    }

    //调用  应用服务协议
    @JavascriptInterface
    public void showClause(String type) {
        // Delegates to the static helper, which other screens can call without this activity.
        System.out.println("触发调用协议，type："+type);
        showClausePublic(MainActivity.this,type);
    }

    //-------------------------------------------------------------------JS交互--------------------------------------
    //--------------------------------------------------------------  回调接口    -----------------------------------------------------------

    WXResponse payResp = new WXResponse() {
        // Shared by both payment paths: success sends startPay("1", "") to the page, and failure
        // goes through failedPay, so the page always gets the same argument shape.
        @Override
        public void success(JSONObject response) {
            executeJs("startPay", new String[]{"1",""});
            System.out.println("test: 支付成功");
        }

        @Override
        public void failed(String errorMsg) {
            failedPay(errorMsg);
        }
    };

    //获取微信授权
    @JavascriptInterface
    public void wechatEmpower()
    {
        // The page always receives wechatEmpower with one argument: the authorization code, or "0"
        // if login failed or the response had no code.
        WXEntryActivity.wechatLogin(MainActivity.this, new WXResponse() {
            @Override
            public void success(JSONObject response) {
                try {
                    System.out.println("微信授权成功："+response.toString());
                    getWechatEmpower(response.getString("code"));
                }catch (JSONException e){
                    e.printStackTrace();
                    getWechatEmpower("0");
                }
            }

            @Override
            public void failed(String error) {
                System.out.println("微信授权出错："+error);
                getWechatEmpower("0");
            }
        });
    }

    //判断当前系统语言
    @JavascriptInterface
    public void isZhongWen()
    {
        // Sends the systemLanguage string resource, which Android picks according to the device
        // locale; onBackPressed reads the same resource.
        String str = getResources().getString(R.string.systemLanguage);
        System.out.println("触发获取是否为中文："+str);
        executeJs("isZhongWen",new String[]{str});
    }

    //获取微信授权回调
    private void getWechatEmpower(String code)
    {
        executeJs("wechatEmpower",new String[]{code});
    }

    private void onLocationChange(Double lat,Double lng,String city,String address) {
        // Called only after a successful fix. Latitude and longitude are turned into strings, so
        // the page receives four string arguments.
        Log.e("System","Lat: " + lat + " , Lng: " + lng + " , city: " + city + " , address: " + address);
        executeJs("getPersonalLocation",new String[]{lat+"",lng+"",city,address});
    }

    private void failedPay(String errorMsg) {
        // Failure always reaches the page as startPay("0", message), the same shape as payResp's
        // success call.
        executeJs("startPay", new String[]{"0",errorMsg});
        System.out.println("支付失败 :"+ errorMsg);
    }

    /**
     * "1" opens the private clause, and any other value opens the service clause. type must not be
     * null, because equals is called on it.
     */
    public static void showClausePublic(Context context,String type)
    {
        Intent intent = new Intent(context, WebviewActivity.class);
        if (type.equals("1"))
        {
            intent.putExtra(WebviewActivity.type_flag_key, WebviewActivity.type_flag_val_private_clause);
        }else {
            intent.putExtra(WebviewActivity.type_flag_key, WebviewActivity.type_flag_val_service_clause);
        }
        context.startActivity(intent);
    }

    //-------------------------------------------------------------------  JS回调接口----------------------------------------------------------------------
    private void executeJs(String name) {
        // Calls the page function with no arguments, as in "javascript:name()".
        executeJs(name,new String[] {});
    }

    private void executeJs(final String name,String[] parameters){
        // Builds the argument list. A null or empty array gives "()", and each element is quoted,
        // so for example name "a" with {"x", "1"} gives javascript:a("x","1"). The name itself is
        // not escaped, so it must be a plain function name.
        String val = "()";
        if (parameters !=null && parameters.length>0)
        {
            int indexSize = parameters.length;
            String valTemp = "(";
            for (int i=0;i<indexSize;i++)
            {
                // Each argument becomes a JS string literal, so quotes or backslashes in values
                // cannot end the call early; a null element becomes the string "null".
                valTemp += toJsStringLiteral(parameters[i]);
                if (i<(indexSize-1))
                {
                    valTemp += ",";
                }
            }
            valTemp +=")";
            val = valTemp;
        }
        final String jsUrl = "javascript:" + name+ val;
        System.out.println("需要执行的方法：" + jsUrl);

        // 当JS被执行完后在执行 onReceiveValue方法
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Bridge calls arrive off the main thread, and the web view must be driven from
                // the UI thread, so the evaluation is posted; the returned value is only logged.
                mWebView.evaluateJavascript(jsUrl, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        //此处为 js 返回的结果
                        System.out.println(name+" 执行结果：" + value);
                    }
                });
            }
        });

    }

    //-------------------------------------------------------------------  内部方法----------------------------------------------------------------------

    //将参数转为 JS 字符串字面量
    private static String toJsStringLiteral(String value) {
        // JSONObject.quote gives a double-quoted JSON string. U+2028 and U+2029 are also escaped,
        // because older JavaScript engines treat them as line breaks inside string literals.
        return JSONObject.quote(String.valueOf(value))
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    //获取本地登录签名信息
    private String getLoginTokenOnLocal()
    {
        SharedPreferences storage = LocalStorageHelper.getStorage(this);
        // An empty string means no token has been stored; startPay and getLoginToken send it on
        // unchanged.
        return storage.getString("login_token","");
    }

    //相关权限申请================
    private void checkLocalPermission(PermissionCheckEvent event) {
        // Camera, storage and audio, as needed to record or pick a video in startVideoRecord.
        PermissionHelper.checkPermission(this, event, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO);
    }

    private void checkLocationPermission(PermissionCheckEvent event) {
        // Coarse, fine and extra-commands location, checked before every getPersonalLocation
        // action, stop included.
        PermissionHelper.checkPermission(this, event, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
    }

    private void checkExternalPermission(PermissionCheckEvent event) {
        PermissionHelper.checkPermission(this, event, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void checkBTPermission(PermissionCheckEvent event) {
        // Bluetooth together with location permissions, checked before any built-in screen opens.
        PermissionHelper.checkPermission(this, event, Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards every result to PermissionHelper, the helper that all the check methods above
        // use.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //相关权限申请================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes by the request codes set on launch; other codes, such as those from the picker,
        // are ignored here.
        switch (requestCode)
        {
            case REQUEST_LOGIN:
                if(data != null)
                {
                    String loginInfo = data.getStringExtra("token");
                    String isSuccess = "0";

                    // A token extra equal to "1" is reported as failure ("0"), and any other value
                    // as success ("1"); the token is passed along in both cases.
                    if(loginInfo.equals("1"))
                    {
                        isSuccess = "0";
                    }else {
                        isSuccess = "1";
                    }
                    executeJs("startLogin",new String[]{isSuccess,loginInfo});
                }
            break;
            case REQUEST_SCAN:
            {
                if (resultCode == RESULT_OK)
                {
                    // Only a RESULT_OK reply is forwarded, as goScan(text) with the scanner's
                    // extra_string.
                    String temp = data.getStringExtra("extra_string");
                    System.out.println("获得的二维码数据 temp 为："+ temp);
                    executeJs("goScan",new String[]{temp});
                }
            }
            break;
            case REQUEST_VIDEO: // 拍摄视频回调
            {
                // A reply without a data URI counts as a failed recording and is only logged.
                if(data != null && data.getDataString() != null) {
                    //系统相机
                    System.out.println("录像成功");
                    Uri uri = data.getData();
                    // Turns the content URI into a file path, because the compressor and the later
                    // delete work on paths.
                    String dir = FilesUtils.getRealPathFromUri(this,uri);
                    System.out.println("系统录像内容："+dir);
                    videoCompressFunc(dir);

                }else {
                    System.out.println("录像失败");
                }
            }
            break;
        }
    }

    //影像处理
    private void videoCompressFunc(final String path) {
        // The output goes to the public downloads folder as "VID_" plus a yyyyMMdd_HHmmss stamp in
        // the device locale, so two clips within the same second would get the same name.
        final String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", getLocale()).format(new Date()) + ".mp4";
        VideoCompress.compressVideoLow(path,destPath, new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
                ToastUtils.sendMsg(mHandler,Handler_Flag_Progress_Show,"处理中...");
            }
            @Override
            public void onSuccess() {
                System.out.println("处理成功，顺便上传");
                // Compression success dismisses the HUD. After a 100 ms delay, the compressed file
                // is uploaded as a startVideoRecord result and the original recording is deleted;
                // startVideoRecord set isUseQNUpload, so this goes through qiniuUpload.
                ToastUtils.sendMsg(mHandler,Handler_Flag_Upload_Successful,"");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uploadUtil("startVideoRecord",destPath);
                        FilesUtils.deleteFile(path);
                    }
                },100);
            }

            @Override
            public void onFail() {
                ToastUtils.sendMsg(mHandler,Handler_Flag_Progress_Error,"处理失败");
            }

            @Override
            public void onProgress(float percent) {
                System.out.println("处理进度："+percent);
            }
        });
    }

    private Locale getLocale() {
        Configuration config = getResources().getConfiguration();
        Locale sysLocale = null;
        // Android N and later keep a locale list, and its first entry is the main locale; older
        // versions have only the single config.locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = getSystemLocale(config);
        } else {
            sysLocale = getSystemLocaleLegacy(config);
        }
        return sysLocale;
    }

    public static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    /**
     * 上传
     *
     * @param jsFunName 交互的方法名
     * @param path      需要上传的图片地址
     */
    private void uploadUtil(final String jsFunName, String path) {

        // Calls handleMessage directly instead of posting a message, so the HUD update runs at
        // once on the calling thread.
        mHandler.handleMessage(AppUtils.getNormalMessage(Handler_Flag_Progress_Show, "正在上传..."));
        final File file = FilesUtils.getFile(path);
        // Only image results are rotated upright and compressed in place before upload; the log
        // lines show the size in KB before and after.
        if (jsFunName.equals("getPicPath")) {
            PicUtils.recoveryBitmapRotate(file.getPath());
            System.out.println("原图片文件大小：" + file.length() / 1024 + " kb");
            PicUtils.compressImageFile(file,1*1024L);
            System.out.println("压缩后图片文件大小：" + file.length() / 1024 + " kb");
        }
        // The shared flag set by the JS entry point chooses between the object store and the
        // direct multipart post.
        if (isUseQNUpload) {
            qiniuUpload(file,jsFunName);
        } else {
            normalUpload(file, jsFunName);
        }
    }

    //在线上传
    private void normalUpload(File file,final String jsFunName)
    {
        // Sends the file as multipart field "iFile". The parsed reply is passed to the page as
        // jsFunName(json, 'true') with the JSON object inline, not as a string.
        OkHttpUtils.post()
                .addFile("iFile", file.getName(), file)
                .url("http://app.demo-server.example/index.php/api/upload")
                .build()
                .execute(new Callback(){
                    @Override
                    public Object parseNetworkResponse(Response response, int id) {
                        JSONObject jobj = null;
                        try {
                            // Reading or parsing errors are only printed, leaving jobj null for
                            // the lines that follow.
                            jobj = new JSONObject(response.body().string());
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                        System.out.println("debug okhttp有响应01："+jobj.toString());
                        final JSONObject finalJobj = jobj;
                        // The web view call and the HUD dismissal are posted to the UI thread,
                        // since this parsing step may run on a network thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("给web发送的数据为："+"javascript:"+jsFunName+"("+ String.valueOf(finalJobj)+", 'true')");
                                mWebView.evaluateJavascript("javascript:"+jsFunName+"("+ String.valueOf(finalJobj)+", 'true')", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        System.out.println(" 执行结果："+s);
                                    }
                                });
                                mHandler.sendEmptyMessage(Handler_Flag_Upload_Successful);
                            }
                        });
                        return null;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        System.out.println("debug okhttp有响应02："+call.toString());
                        e.printStackTrace();
                        mHandler.sendMessage(AppUtils.getNormalMessage(Handler_Flag_Progress_Error,"上传失败"));

                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        System.out.println("debug okhttp有响应03："+response);
                    }
                });
    }

    //七牛上传
    private void qiniuUpload(final File file, final String jsFunName) {
        // Step one of three: get an upload token from the server with no arguments. Code "1" with
        // data.token goes on to the upload, and every other outcome shows the HUD error "上传失败".
        NetRequest.encryptionRequest("http://app.demo-server.example/index.php/api/getQiuNiuToken", new String[]{}, new RequestInterface() {
            @Override
            public void success(int errorCode, InputStream result) {
                JSONObject jsonObject = NetworkTools.streamToJson(result);
                if (jsonObject != null) {
                    System.out.println("获取到的参数：---  " + jsonObject.toString());
                    try {

                        if (jsonObject.getString("code").equals("1"))
                        {
                            JSONObject jobj = jsonObject.getJSONObject("data");
                            String token = jobj.getString("token");
                            System.out.println("token值："+token);
                            qiniuUploadTokenDone(token,file,jsFunName);
                        } else {
                            mHandler.sendMessage(AppUtils.getNormalMessage(Handler_Flag_Progress_Error,"上传失败"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendMessage(AppUtils.getNormalMessage(Handler_Flag_Progress_Error,"上传失败"));
                    }
                } else {
                    System.out.println("没有数据");
                    mHandler.sendMessage(AppUtils.getNormalMessage(Handler_Flag_Progress_Error,"上传失败"));
                }
            }

            @Override
            public void failed(int errorCode) {
                mHandler.sendMessage(AppUtils.getNormalMessage(Handler_Flag_Progress_Error,"上传失败"));
                Log.e(tag, "七牛云请求token失败，errorCode：" + errorCode);
            }
        });
    }

    private void qiniuUploadTokenDone(String token,final File file,String jsFunName)
    {
        String fileType = "";
        String extension = "";
        // The type and extension follow the callback name: "getPicPath" is an image with ".jpg",
        // and anything else is a video with ".mp4". qnUploadSuccess reports both to the server.
        if (jsFunName.equals("getPicPath"))
        {
            fileType = "image";
            extension = ".jpg";
        }else {
            fileType = "video";
            extension = ".mp4";
        }
        UploadManager uploadManager = new UploadManager();
        final String finalFileType = fileType;
        final String finalExtension = extension;
        // The stored key is the current time combined with RandomUtils.getRandomNum(4), followed
        // by the extension, which lowers the chance that two uploads collide on a key.
        uploadManager.put(file, (System.currentTimeMillis()+(RandomUtils.getRandomNum(4)))+extension, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                System.out.println("七牛上传回调信息：\r\n"+ key + ",\r\n " + info + ",\r\n "+ response);
                // Step two: only an OK response goes on to report the file to the server;
                // otherwise the HUD shows the error.
                if (info.isOK()) {
                    qnUploadSuccess(file,jsFunName,finalFileType,finalExtension,response);
                } else {
                    mHandler.sendMessage(AppUtils.getNormalMessage(Handler_Flag_Progress_Error,"上传失败"));
                    Log.e(tag,"七牛云上传阶段失败");
                }
            }
        }, null);
    }

    private void qnUploadSuccess(File file,final String jsFunName,String fileType,String extension,JSONObject response)
    {

        // Reads hash and key from the upload reply; if either is missing, the HUD shows an error
        // and the server is never told about the file.
        String hash = null;
        String key = null;
        try {
            hash = response.getString("hash");
            key = response.getString("key");
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.handleMessage(AppUtils.getNormalMessage(Handler_Flag_Progress_Error,"上传失败"));
            return;
        }
        // Step three: reports the upload as five signed arguments, including the file length in
        // bytes.
        String[] message = new String[]{
                HttpAuthToken.getStringArg("hash",hash),
                HttpAuthToken.getStringArg("key",key),
                HttpAuthToken.getStringArg("file_size",file.length()+""),
                HttpAuthToken.getStringArg("file_type",fileType),
                HttpAuthToken.getStringArg("extension",extension)
        };
        NetRequest.encryptionRequest("http://app.demo-server.example/index.php/api/uploadPath", message, new RequestInterface() {
            @Override
            public void success(int errorCode, InputStream result) {
                JSONObject jsonObject = NetworkTools.streamToJson(result);
                if (jsonObject == null) {
                    failed(errorCode);
                    return;
                }
                // The HUD is dismissed before the page is told the result; the server's JSON is
                // passed inline as jsFunName(json, 'true') on the UI thread.
                mHandler.sendEmptyMessage(Handler_Flag_Upload_Successful);
                System.out.println("七牛上报业务服务器成功，数据为："+jsonObject.toString());
                System.out.println("给web发送的数据为："+"javascript:"+jsFunName+"("+ jsonObject.toString()+", 'true')");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript("javascript:"+jsFunName+"("+ jsonObject.toString()+", 'true')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                System.out.println(" 执行结果："+s);
                            }
                        });
                    }
                });

            }

            @Override
            public void failed(int errorCode) {
                // Reached when the server's reply cannot be read or the request fails, even though
                // the file is already in the object store.
                mHandler.sendEmptyMessage(Handler_Flag_Progress_Error);
                System.out.println("七牛上传成功，服务器报告失败");
            }
        });
    }

    //===============
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops positioning when the activity is destroyed, because the listener sends fixes into
        // this activity's web view.
        stopLocation();
    }

    @Override
    public void onBackPressed() {
        // When the systemLanguage resource is "1", the back key goes to the page's onBackCilck()
        // and the activity stays open; otherwise the default back action runs.
        if (getResources().getString(R.string.systemLanguage).equals("1"))
        {
            System.out.println("触发物理键返回");
            executeJs("onBackCilck",null);
        }else {
            super.onBackPressed();
        }
    }
}
