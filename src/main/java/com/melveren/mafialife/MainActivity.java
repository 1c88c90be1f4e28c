/*
 * Hosts a game runtime inside a single Android activity and bridges it to login, in-app billing,
 * analytics and clipboard services. onCreate checks for OpenGL ES 2.0, registers the consumable
 * product list with BillingEasy and gates startup behind storage permissions before afterInit
 * shows a loading layout, starts HotUpdate and prepares Firebase, Google and Facebook sign-in.
 * runGameAfterHotUpdate configures and starts the runtime, binds the JS message handlers and
 * covers it with a launch image until the engine reports it is running. Script requests arrive as
 * JSON on "egretCall" and every reply goes back as JSON through "nativeCall", echoing the last
 * request id held in curr_param_id. Purchases keep their context in the curr_ fields between pay
 * and the billing listener's onConsume callback, so only one purchase context exists at a time.
 */
package com.melveren.mafialife;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.tjhello.easy.billing.java.BillingEasy;
import com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.tjhello.lib.billing.base.info.ProductConfig;
import com.tjhello.lib.billing.base.info.ProductInfo;
import com.tjhello.lib.billing.base.info.PurchaseHistoryInfo;
import com.tjhello.lib.billing.base.info.PurchaseInfo;
import com.tjhello.lib.billing.base.listener.BillingEasyListener;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Log tag; the auth-related logs append ".V1.0" to it, so filtering by this exact tag misses
     * them.
     */
    private final String TAG = "MainActivity"; //log
    boolean isLandscape = false;
    /**
     * Assigned only in afterInit, so the volume-key branches of onKeyDown depend on afterInit
     * having run.
     */
    AudioManager audio;
    private EgretNativeAndroid nativeAndroid;
    private static final int REQUEST_CODE = 1024;
    /**
     * Request code for the Google sign-in intent; onActivityResult sends this result to Firebase
     * and keeps it away from the Facebook CallbackManager.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Excluded from Facebook forwarding in onActivityResult alongside RC_SIGN_IN.
     */
    private static final int REQUEST_EXIT = 9002;
    /**
     * Request code for the app-settings screen opened by showWaringDialog; onActivityResult has no
     * branch of its own for it, so that result only reaches the Facebook CallbackManager.
     */
    private static final int NOT_NOTICE = 2;                                                 //如果勾选了不再询问
    /**
     * Set to true in afterInit once startup has passed the permission gate.
     */
    boolean isSdkInit = false;
    private String gameId;
    /**
     * Created in afterInit with gameId; it receives the loading layout's progress bar and text
     * view after doLoadGame is called.
     */
    private HotUpdate hotUpdate;
    /**
     * Entry URL handed to the runtime by runGameAfterHotUpdate.
     */
    private String loaderUrl = "";
    /**
     * Bottom edge of the last notch rectangle reported; stays 0 when the screen reports no notch.
     */
    private int notchBottom = 0;
    /**
     * Non-null only between showLoadingView and hideLoadingView.
     */
    private ImageView launchScreenImageView = null; // 加载图View
    private FrameLayout rootLayout = null; // 原生界面的容器view层
    /**
     * Purchase context written by pay and read back by onConsume; a second pay call before
     * consumption overwrites it.
     */
    private String curr_SKU_ID = "";
    /**
     * Pass-through value from the "tid" field of the pay request, returned to the script as
     * "currPayEx".
     */
    private String curr_PAY_EX = "";
    private String curr_GAME_ORDERID = "";
    /**
     * Script-side goods id from the pay request's "goodsid", returned as "goodsId" on payment
     * success.
     */
    private Integer curr_GOOD_ID = 0;
    /**
     * Set to true just before a login payload is sent to the script.
     */
    private boolean isLoginSuccess = false;
    /**
     * The "id" of the most recent egretCall message; every reply copies it, so a reply sent after
     * a newer message arrives carries the newer id.
     */
    private String curr_param_id = "";
    /**
     * "code:price;" list built by onQueryProduct and sent on sdkOpenRecharge; stays empty until a
     * product query has returned.
     */
    private String curr_price_info = "";
    private Context mContext;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private GoogleSignInClient mGoogleSignInClient;
    private LoginManager loginManager;
    private CallbackManager mCallbackManager;
    private final Handler handler = new Handler();
    /**
     * Held in a field so the same instance registered in onCreate can be removed in onDestroy.
     */
    private final MyBillingEasyListener billingEasyListener = new MyBillingEasyListener();
    /**
     * Registered with BillingEasy under the "inapp-consumable" type, which is the type
     * utilPurchase consumes after a successful purchase.
     */
    private static final String[] INAPP_CONSUMABLE_CODE_ARRAY = new String[]{"ml_pack_0006", "ml_pack_0012", "ml_pack_0028", "ml_pack_0030","ml_pack_0068", "ml_pack_0088", "ml_pack_0128", "ml_pack_0198", "ml_pack_0328", "ml_pack_0648",};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        nativeAndroid = new EgretNativeAndroid(this);

        // Without GLES 2.0 the method returns after the toast, so billing, permissions and the
        // key-hash log never run and no content view is set; nativeAndroid is still created, so
        // onPause and onResume keep forwarding to it.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        //声明调试模式
        BillingEasy.setDebug(true); // 打开调试日志

        //添加商品配置
        BillingEasy.addProductConfig("inapp-consumable", INAPP_CONSUMABLE_CODE_ARRAY);
        //添加监听器
        BillingEasy.addListener(billingEasyListener); // 添加一个监听器

        //初始化内购服务
        BillingEasy.init(mContext);

        // The billing setup above runs before this gate, so its listener is registered even while
        // permissions are pending. On API 23 and up both storage permissions must already be
        // granted to start at once; otherwise a non-cancelable dialog forces a choice between
        // requesting them and ending the process. Below API 23 they are granted at install time,
        // so initSDK runs directly.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            try {
                // 需要动态申请的权限
                if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                    //已经获取了权限，直接执行动作，初始化sdk
                    initSDK();
                }else{
                    //没有获取权限
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle(R.string.app_name)
                            .setMessage(R.string.back_content)
                            .setPositiveButton(R.string.back_config, new DialogInterface.OnClickListener() {
                                @Override  //同意
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("MainActivity","点击··同意···" + dialog);
                                    // The request uses code 1; onRequestPermissionsResult does not
                                    // check the code and handles the answer either way.
                                    ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},1);
                                }
                            })
                            .setNegativeButton(R.string.back_cancel, new DialogInterface.OnClickListener() {
                                @Override   //不同意
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("MainActivity", "点击··不同同意···"+ dialog);
                                    // Refusing ends the whole process at once instead of finishing
                                    // the activity.
                                    int pid = android.os.Process.myPid();
                                    android.os.Process.killProcess(pid);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }catch(Exception e){
            }
        }else{
            initSDK();
        }
        // Runs on both branches, including while the permission dialog is still showing.
        getKeyHash();
    }

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate, the key-hash form Facebook Login
     * uses to identify an Android app. Both lookup failures are swallowed, so nothing is logged in
     * that case.
     */
    public void getKeyHash() {
        // Add code to print out the key hash
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // The algorithm name "SHA" resolves to SHA-1 in the standard Java security
                // providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
    /**
     * Does all the startup that needs the granted permissions; mAuth, mGoogleSignInClient,
     * loginManager and mCallbackManager are only assigned here, so every login path relies on this
     * method having run first.
     */
    private void afterInit() {
        isSdkInit = true;
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        gameId = AppUtils.appGameID;

        // The notch result is reported to a callback, so notchBottom may still be 0 right after
        // this call.
        getNotchInfo();

        // loading_view supplies the R.id.bar and R.id.txtPro views looked up below, so it must be
        // set before those findViewById calls.
        setContentView(R.layout.loading_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        // 初始化更新
        hotUpdate = new HotUpdate(this, gameId);
        // The loading game starts before the progress bar and text view are handed over below.
        hotUpdate.doLoadGame();

        ProgressBar bar = findViewById(R.id.bar);
        hotUpdate.setProgressBar(bar);

        TextView dialogMsg = findViewById(R.id.txtPro);
        hotUpdate.setTxtView(dialogMsg);

        // The default Firebase app must exist before FirebaseAuth.getInstance can return an
        // instance.
        FirebaseApp.initializeApp(this);
        mAuth = FirebaseAuth.getInstance();
        // Only logs sign-in and sign-out transitions; reporting to the script happens in the login
        // flows themselves.
        mAuthListener = auth -> {
            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                // User is signed in
                Log.d(TAG + ".V1.0", "Initialize onAuthStateChanged:signed_in:" + user.getUid());
            } else {
                // User is signed out
                Log.d(TAG + ".V1.0", "Initialize onAuthStateChanged:signed_out");
            }
        };
        mAuth.addAuthStateListener(mAuthListener);
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_api_key_web_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        // Initialize Facebook Login
        loginManager = LoginManager.getInstance();
        // Created here, which is why onActivityResult checks for null before forwarding results
        // that can arrive earlier.
        mCallbackManager = CallbackManager.Factory.create();

    }

    /**
     * Deletes the directory at path and everything under it; see deleteDirWihtFile for the rules.
     */
    public static void deleteDir(String path) {
        File dir = new File(path);
        deleteDirWihtFile(dir);
    }

    /**
     * Depth-first: files and subdirectories are removed before the directory itself, because a
     * directory that still has entries cannot be deleted. Returns quietly for null, missing or
     * non-directory input, and ignores the boolean result of every delete, so a partial failure
     * leaves the rest in place without notice.
     */
    public static void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                file.delete(); // 删除所有文件
            } else if (file.isDirectory()) {
                deleteDirWihtFile(file); // 递规的方式删除文件夹
            }
        }
        dir.delete();// 删除目录本身
    }

    /**
     * Entry point used by onCreate and onRequestPermissionsResult; each call reruns afterInit in
     * full.
     */
    public void initSDK(){
        afterInit();
    }

    /**
     * Publishes the update URL and preload path through AppUtils statics, then configures the
     * runtime before initialize reads the config. JS interfaces are bound before initialize so the
     * handlers exist when the game starts sending messages. If initialize fails, the method
     * returns before showLoadingView and rootLayout stays null.
     */
    public void runGameAfterHotUpdate(String appUpdateUrl, String appPreloadPath, String loaderUrl){
        AppUtils.appUpdateUrl = appUpdateUrl;
        AppUtils.appPreloadPath = appPreloadPath;
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.preloadPath = appPreloadPath;
        Log.d("MainActivity", "预加载目录····" + nativeAndroid.config.preloadPath);
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        // A loading timeout of 0 is passed as is to the runtime config.
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true; // 是否允许使用刘海区域
        setExternalInterfaces();
        getApkChannel(); // 获取渠道类型
        this.loaderUrl = loaderUrl;  //加载的url
        // 初始化原生容器
        if (nativeAndroid.initialize(loaderUrl)) {
            // Replaces the loading_view layout with the runtime's root container, so the HotUpdate
            // progress views leave the screen here.
            setContentView(nativeAndroid.getRootFrameLayout()); // frameLayout,原生容器
            rootLayout = nativeAndroid.getRootFrameLayout();
        } else {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }
        // Must come after rootLayout is assigned, since the launch image is added into it.
        showLoadingView(); // 设置 loadingView,view 的容器
    }

    /**
     * Reads the "IsChannelName" string from application meta-data. Falls back to "MotherPackage"
     * when meta-data is absent, the key is missing or not a string (getString gives null), or the
     * value is empty; any exception keeps the default. Example: meta-data value "" yields
     * "MotherPackage".
     */
    private String getApkChannel() {
        String mChannelName = "MotherPackage";
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo) {
                if (null != appInfo.metaData) {
                    mChannelName = appInfo.metaData.getString("IsChannelName");
                    if (null != mChannelName) {
                        if (mChannelName.isEmpty()) {
                            mChannelName = "MotherPackage";
                        }
                    } else {
                        mChannelName = "MotherPackage";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mChannelName;
    }

    /**
     * Shown when a permission was denied and the system will no longer show a request dialog; the
     * only button opens this app's details page in system settings with request code NOT_NOTICE.
     */
    private void showWaringDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("warning！");
        dialog.setMessage("Please go to the settings->Application->mafialife2->Open storage permissions in permissions, otherwise the function cannot run normally!");
        dialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, NOT_NOTICE);
            }
        }).setCancelable(false).show();

    }

    /**
     * Ignores requestCode. Walks the results and stops at the first denial: if the system will
     * still show a request, it asks for both permissions again, otherwise it shows the settings
     * dialog. Example: [GRANTED, DENIED] stops at index 1. Only when every entry is granted does
     * it reach initSDK. An empty result array, as when the request is interrupted, leads to asking
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("MainActivity", "申请权限···" + requestCode);
        if(grantResults.length>0){
            for(int i=0;i<grantResults.length;i++){
                // Returns false once the user has chosen not to be asked again, which routes to
                // showWaringDialog.
                boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                    if(showRequestPermission){
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},1);
                    }else{
                        showWaringDialog();
                    }
                    return;
                }
            }
            // Every entry is granted by this point, so this branch starts the SDK.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                //同意了
                Log.d("MainActivity", "准备初始化···"+ requestCode);
                initSDK();
            }  else {
                //没有同意，再次申请一次
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }
        }else{
            //再次申请
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},1);
        }
    }

    /**
     * Covers the runtime view with a full-screen copy of R.drawable.bg; CENTER_CROP fills the
     * screen at the image's aspect ratio and trims the overflow.
     */
    private void showLoadingView() { // 加载 loadingView 图
        launchScreenImageView = new ImageView(this);
        // 资源目录下创建图片 bg.png，
        Drawable drawable = getResources().getDrawable(R.drawable.bg);
        launchScreenImageView.setImageDrawable(drawable);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.addView(launchScreenImageView, layoutParams);
        launchScreenImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Posts the removal to the UI thread so the view changes happen there whichever thread
     * delivers the engine state callback. Clearing the drawable's callback and the field lets the
     * image be released once the view is removed.
     */
    private void hideLoadingView() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = launchScreenImageView.getDrawable();
                launchScreenImageView.setImageDrawable(null);
                drawable.setCallback(null);
                rootLayout.removeView(launchScreenImageView);
                launchScreenImageView = null;
            }
        });
    }

    //顶部信息栏高度
    private void getNotchInfo() {
        // Called from afterInit and again before each showLogin; with several notch rectangles the
        // loop leaves notchBottom at the last one's bottom edge.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.i(TAG, "Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        Log.i(TAG, "notch screen Rect =  " + rect.toShortString() + "__" + rect.bottom);
                        notchBottom = rect.bottom;
                    }
                }
            }
        });
    }

    /**
     * Requested by the script via sdkGCModel; the second gc pass lets objects released by
     * finalizers during runFinalization be collected too. Both calls are only requests to the VM.
     */
    private void modGC() {
        System.gc();
        System.runFinalization();
        System.gc();
        Log.d("MainActivity", "执行回收机制");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the engine's pause and resume in step with the activity lifecycle.
        nativeAndroid.pause(); // 暂停
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() { //销毁
        // Removed before super.onDestroy so BillingEasy stops calling back into this activity's
        // listener.
        BillingEasy.removeListener(billingEasyListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Every result except Google sign-in and exit codes is passed to the Facebook CallbackManager,
     * which dispatches Facebook login results to the callback registered in showLoginHandler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook 登录结果交给 CallbackManager；SDK 未初始化时它还不存在
        if (requestCode != RC_SIGN_IN && requestCode != REQUEST_EXIT && mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // getResult throws ApiException when sign-in failed or was cancelled; that case is only
        // logged and no reply goes to the script.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Log.w(TAG, "Google sign in failed", e);
            }
        }

    }

    /**
     * Back without repeats opens the exit dialog; the volume keys change the music stream with the
     * volume UI and a sound. Every other key, including repeated back events, is also consumed by
     * returning true, so no default key handling takes place.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //退出
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            exit();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else {
            return true;
        }
    }

    /**
     * Rejects a null user or an empty token, then sends onLoginSuccess with the user's profile and
     * screen size. aToken fills both "UserID" and "Token": it is the Firebase ID token for an
     * existing user, the Google ID token, the Facebook access token, or the device id from
     * UniqueIdUtil for anonymous login. Name, email or phone may be null, and JSONObject.put with
     * a null value removes the key, so those fields can be absent from the payload.
     */
    private void loginSuccessCallBack(String aToken, FirebaseUser user) {
        if(user == null){
            Log.d(TAG, "login error ____");
            return;
        }
        if(aToken.isEmpty()){
            Log.d(TAG, "login error ____11111");
            return;
        }
        String uid = user.getUid();
        String Name = user.getDisplayName();
        String eMail = user.getEmail();
        String Phone = user.getPhoneNumber();

        Log.d(TAG, "ID: " + uid);
        Log.d(TAG, "Name: " + Name);
        Log.d(TAG, "idToken: received");

        try {
            //获取当前屏幕宽高
            DisplayMetrics m_DisplayMetrics = getResources().getDisplayMetrics();
            int m_iScreenWidth = m_DisplayMetrics.widthPixels;
            int m_iScreenHeight = m_DisplayMetrics.heightPixels;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "onLoginSuccess");
            jsonObject.put("UserID", aToken);
            jsonObject.put("UserName", Name);
            jsonObject.put("UserEmail", eMail);
            jsonObject.put("UserPhone", Phone);
            jsonObject.put("Token", aToken);
            jsonObject.put("ChannelType", "mafiaLife2Game");
            jsonObject.put("subChannelType", "mafiaLife2Game");
            jsonObject.put("MacStr", UniqueIdUtil.getAddressMAC());
            jsonObject.put("NativeWidthPixels", m_iScreenWidth);
            jsonObject.put("NativeHeightPixels", m_iScreenHeight);
            jsonObject.put("id", curr_param_id);
            jsonObject.put("code", 0);
            // Set before the send, so the flag is true even when the script ignores the message.
            isLoginSuccess = true;
            nativeCallToEgretJs(jsonObject.toString());
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * When Firebase already has a user, no provider UI is shown whatever loginType says: it
     * refreshes the ID token (forceRefresh true) and reports with it. Otherwise "google" starts
     * the Google sign-in intent, whose result arrives in onActivityResult under RC_SIGN_IN, and
     * "facebook" registers a callback and opens Facebook login. Any other type does nothing and
     * sends no reply.
     */
    private void showLoginHandler(String loginType) {
        FirebaseUser mUser = mAuth.getCurrentUser();
        if (mUser != null) {
                mUser.getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(Task<GetTokenResult> task1) {
                            if (task1.isSuccessful()) {
                                String idToken = task1.getResult().getToken();
                                loginSuccessCallBack(idToken, mUser);
                            } else {
                                // A failed token refresh is only logged and sends no reply to the
                                // script.
                                Log.e(TAG + ".V1.0", "task.getException(): ", task1.getException());
                            }
                        }
                    });
        } else if ("google".equals(loginType)) {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if ("facebook".equals(loginType)) {

            // Registers again on the shared CallbackManager each time the Facebook path runs.
            loginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(TAG + ".V1.0", "facebook:onSuccess:" + loginResult);
                    // A successful result without an access token ends here, and no reply goes to
                    // the script.
                    if (loginResult.getAccessToken() != null) {
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }
                }

                @Override
                public void onCancel() {
                    Log.d(TAG + ".V1.0", "facebook:onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG + ".V1.0", "facebook:onError", error);
                }
            });

            // Requests only the email and public_profile read permissions; the outcome comes back
            // through onActivityResult to the callback above.
            loginManager.logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        }
    }

    /**
     * Exchanges the Facebook access token for a Firebase credential; on success the Facebook token
     * string, not a Firebase token, is passed to loginSuccessCallBack.
     */
    private void handleFacebookAccessToken(final AccessToken token) {
        Log.d(TAG + ".V1.0", "handleFacebookAccessToken:" + token);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task1) {
                        if (task1.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG + ".V1.0", "signInWithFacebook success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            if (user != null) {
                                Log.i("Facebook", "email" + user.getEmail());
                                loginSuccessCallBack(token.getToken(), user);
                            } else {
                                Log.i(TAG + ".V1.0", "signInWithFacebook failure1111");
                            }
                        } else {
                            Log.e(TAG + ".V1.0", "signInWithFacebook failure", task1.getException());
                        }
                    }
                });
    }

    /**
     * Signs out of Firebase, Facebook and Google in that order; any exception is logged and ends
     * the sequence. The Google sign-out completes asynchronously, and its listener does nothing.
     */
    private void signOut() { //退出登录
        Log.d(TAG + ".V1.0", "signOut");
        try {
            FirebaseAuth.getInstance().signOut();
            LoginManager.getInstance().logOut();
            // Google sign out
            mGoogleSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                        }
                    });
        } catch (Exception e) {
            Log.e(TAG + ".V1.0", "Exception signOut, " + e.getMessage());
        }
    }

    private void revokeAccess() { //撤销登录
        mAuth.signOut();
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    /**
     * A null access token is passed because only the Google ID token is used; on success that same
     * ID token is reported to the script.
     */
    private void firebaseAuthWithGoogle(String aToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(aToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            if (user != null) {
                                loginSuccessCallBack(aToken, user);
                            } else {
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                        }
                    }
                });
    }

    /**
     * Messages on "egretCall" are JSON such as
     * {"module":"payModel","method":"","args":"{...}","id":"7"}. optString yields "" for missing
     * keys, and "args" is read as a string that some handlers parse again as JSON. The id is
     * stored before dispatch so replies can echo it.
     */
    private void setExternalInterfaces() { // 绑定 JS 接口
        nativeAndroid.setExternalInterface("egretCall", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String tempMsg = "Native get message: " + message;
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String module = jsonObject.optString("module");
                    String method = jsonObject.optString("method");
                    String arg = jsonObject.optString("args");
                    String id = jsonObject.optString("id");
                    curr_param_id = id;

                    if (module.equals("sdkLoginModel")) {
                        if (method.equals("showLogin")) {
                            // Refreshes notch data before the login UI appears.
                            getNotchInfo();
                            try {
                                // args must be a JSON string holding "loginType"; a malformed
                                // value is silently dropped and no login starts.
                                final JSONObject jsonObject2 = new JSONObject(arg);
                                String loginType = jsonObject2.getString("loginType");
                                showLoginHandler(loginType);
                            } catch (JSONException jsonException) {
                            }
                        } else if (method.equals("changeAccountLogin")) { // changeAccountLogin 专门快速换号按钮，登录
                        } else if (method.equals("changeAccount")) {  //  changeAccount: 退出登录
                            // onLogoutSuccess is sent right after signOut returns, without waiting
                            // for the asynchronous Google sign-out to finish.
                            signOut();
                            try {
                                JSONObject jsonObject2 = new JSONObject();
                                jsonObject2.put("method", "onLogoutSuccess");
                                jsonObject2.put("id", curr_param_id);
                                jsonObject2.put("code", 0);
                                nativeCallToEgretJs(jsonObject2.toString());
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }
                        }
                    } else if (module.equals("sdkFirstShowModel")) {
                        // Reuses an existing Firebase user, or signs in anonymously first, and
                        // reports either way with the device id from UniqueIdUtil as the token.
                        FirebaseUser currentUser = mAuth.getCurrentUser();
                        if (currentUser != null) {
                            String netStr = UniqueIdUtil.getUniqueId(mContext);
                            Log.d(TAG, "signInAnonymously:" + netStr);
                            loginSuccessCallBack(netStr, currentUser);
                        } else {
                            mAuth.signInAnonymously().addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // Sign in success, update UI with the signed-in user's information
                                        String netStr = UniqueIdUtil.getUniqueId(mContext);
                                        Log.d(TAG, "signInAnonymously--------------:" + netStr);
                                        FirebaseUser user = mAuth.getCurrentUser();
                                        // loginSuccessCallBack returns without replying if the
                                        // user is null here.
                                        loginSuccessCallBack(netStr, user);
                                    } else {
                                        Log.w(TAG, "signInAnonymously:failure", task.getException());
                                    }
                                }
                            });
                        }
                    } else if (module.equals("uploadUserInfoModel")) {
                        // "setGameRoleInfoTrue" passes true; every other method name passes false.
                        if (method.equals("setGameRoleInfoTrue")) {
                            setUserInfo(true, arg);
                        } else {
                            setUserInfo(false, arg);
                        }
                    } else if (module.equals("payModel")) {  //执行支付 payModel
                        // Only starts the purchase; the result reaches the script later as
                        // onPaySuccess from the billing listener.
                        pay(arg);
                    } else if (module.equals("sdkGCModel")) {
                        modGC();
                    } else if (module.equals("sdkShowLogoutForm")) {  //退出
                        Log.d("MainActivity", "点击··退出···");
                    } else if (module.equals("sdkCopyTxt")) { //点击复制
                        copyTxtHandler(arg);
                    } else if (module.equals("analytics")) {
                        analyticsHandler(arg);
                    } else if (module.equals("sdkGetApkChannelName")) { // 获取客户端运行时的渠道名
                        // Reads the channel again on each request, so a changed meta-data value
                        // would show here at once.
                        String ccs = getApkChannel();

                        JSONObject jsonData = new JSONObject();
                        jsonData.put("method", "sdkGetApkChannelName");
                        jsonData.put("currCh", ccs);

                        jsonData.put("id", curr_param_id);
                        jsonData.put("code", 0);
                        nativeCallToEgretJs(jsonData.toString());
                    } else if (module.equals("sdkOpenRecharge")) {
                        // Sends the cached price string from the last product query with no "id"
                        // or "code" field; it is empty if no query has returned yet.
                        try {
                            // 批量商品信息
                            JSONObject jsonData = new JSONObject();
                            jsonData.put("method", "sdkOpenRecharge");
                            jsonData.put("currPriceInfoStr", curr_price_info);
                            nativeCallToEgretJs(jsonData.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException jsonException) {
                    // Catches messages that are not JSON and reply-building failures; the trailing
                    // log below still runs.
                    jsonException.printStackTrace();
                }
                Log.d(TAG, tempMsg);
            }

        });

        // 错误消息
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Expects a JSON payload with an "error" key; on parse failure it logs and returns
                // before the full-message log.
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String errMsg = jsonObject.getString("error");
                    handleErrorEvent(errMsg);
                } catch (JSONException jsonException) {
                    Log.e(TAG, "onError message failed to analyze");
                    return;
                }
                Log.e(TAG, "Native get onError message: " + message);
            }
        });
        // 状态变化消息
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The finally block logs every state message, parsed or not, at error level.
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    String eventType = jsonObject.getString("state");
                    handleStateEvent(eventType);
                } catch (JSONException jsonException) {
                    Log.e(TAG, " onState message failed to analyze");
                } finally {
                    Log.e(TAG, "Native get onState message: " + message);
                }
            }
        });
    }

    private void handleLoginCancel() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("method", "onLoginCancel");

            jsonData.put("id", curr_param_id);
            jsonData.put("code", 0);
            nativeCallToEgretJs(jsonData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares against the error constants below, where "load", "start" and "stopRunning" map to
     * these three log lines; any other value is ignored.
     */
    private void handleErrorEvent(String errType) {
        switch (errType) {
            case errorIndexLoadFailed:
                Log.e(TAG, "errorIndexLoadFailed");
                break;
            case errorJSLoadFailed:
                Log.e(TAG, "errorJSLoadFailed");
                break;
            case errorJSCorrupted:
                Log.e(TAG, "errorJSCorrupted");
                break;
        }
    }

    /**
     * Only "running" changes anything: it removes the launch image; "starting" just logs.
     */
    private void handleStateEvent(String eventType) {
        switch (eventType) {
            case stateEngineStarted:
                Log.e(TAG, "stateEngineStarted");
                break;
            case stateEngineRunning:
                Log.e(TAG, "stateEngineRunning");
                hideLoadingView();
                break;
        }
    }

    // 构造字符串给到h5
    private void nativeCallToEgretJs(String request) {
        // Every native-to-script reply goes through the single "nativeCall" function, so the
        // script tells replies apart by their "method" field.
        nativeAndroid.callExternalInterface("nativeCall", request);
    }

    /**
     * Builds a one-key JSON object string. Example: ("a", 1) gives {"a":1}. If put throws
     * JSONException, such as for a null key or a NaN or infinite number, it returns "".
     */
    public static String createJsonString(String key, Object value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, value);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Looks up a resource id by name and type in this package, for example ("bg", "drawable");
     * getIdentifier returns 0 when nothing matches.
     */
    public int getResId(String variableName, String resName) { // 获取 R.Drawable:  variableName(图片)：ic_launcher.png. resName->drawable
        return mContext.getResources().getIdentifier(variableName, resName, mContext.getPackageName());
    }

    public static final String appState = "state";
    public static final String appError = "error";
    public static final String errorIndexLoadFailed = "load";
    public static final String errorJSLoadFailed = "start";
    public static final String errorJSCorrupted = "stopRunning";
    public static final String stateEngineStarted = "starting";
    public static final String stateEngineRunning = "running";

    private void copyTxtHandler(String txt) {
        // Replaces the primary clipboard with args as plain text under a fixed label.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", txt);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Only "name" is read from args, and the event is logged to AppsFlyer with an empty value map;
     * a missing name throws, is printed, and logs no event.
     */
    private void analyticsHandler(String arg) {
        try {
            JSONObject jo = new JSONObject(arg);
            String name = jo.getString("name");
            Map<String, Object> eventValue = new HashMap<>();
            AppsFlyerLib.getInstance().logEvent(mContext, name, eventValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads goodsid (int), tid and productCode, e.g.
     * {"goodsid":6,"tid":"x1","productCode":"ml_pack_0006"}. The curr_ fields are written before
     * validation, so even a rejected request overwrites them. An empty productCode or tid ends the
     * call without a purchase; a missing key throws, is printed, and starts no purchase.
     */
    private void pay(String arg) {
        try {
            final JSONObject jsonObject2 = new JSONObject(arg);
            Integer currCode = jsonObject2.getInt("goodsid");
            String tOut = jsonObject2.getString("tid");
            String skuID = jsonObject2.getString("productCode");

            curr_SKU_ID = skuID;
            curr_PAY_EX = tOut;
            curr_GOOD_ID = currCode;
            if (curr_SKU_ID.isEmpty()) {
                Log.e(TAG, "透傳ID 出錯");
                return;
            }

            if (curr_PAY_EX.isEmpty()) {
                Log.e(TAG, "透傳附加參數 出錯");
                return;
            }

            Log.e(TAG, "透傳ID" + curr_SKU_ID);

            // The outcome is reported asynchronously to MyBillingEasyListener.onPurchases.
            BillingEasy.purchase(this, curr_SKU_ID);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Non-cancelable confirmation; confirming ends the process outright, and cancelling just
     * dismisses the dialog.
     */
    private void exit() {
        Log.d("MainActivity", "该渠道没有退出框·······");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setTitle(R.string.app_tip)
                .setMessage(R.string.app_exittip)
                .setPositiveButton(R.string.app_exitok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("MainActivity", "点击··退出···" + dialog);
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                    }
                })
                .setNegativeButton(R.string.app_exitcancle, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Parses role details from args into locals; the first missing or mistyped key throws, is
     * printed, and stops the remaining keys from being read. The name is read from the literal key
     * "$name".
     */
    public void setUserInfo(Boolean creat, String objData) {
        Long gpid;
        Integer lv;
        String rName;
        Integer vpLv;
        Integer crystal;
        Integer rTime;
        Integer sId;
        String sName;
        String uType;
        try {
            final JSONObject jsonObject = new JSONObject(objData);
            gpid = jsonObject.getLong("pid");
            lv = jsonObject.getInt("lv");
            rName = jsonObject.getString("$name");
            vpLv = jsonObject.getInt("vipLv");
            crystal = jsonObject.getInt("crystal");
            rTime = jsonObject.getInt("createTime");
            sId = jsonObject.getInt("serverID");
            sName = jsonObject.getString("serverName");
            uType = jsonObject.getString("uptype");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------
    // 游戏内购
    // ---------------------------------------------------------------------------------

    private class MyBillingEasyListener implements BillingEasyListener {

        /**
         * Inner, non-static class so its callbacks can read and write the activity's curr_ fields
         * and call nativeCallToEgretJs.
         */
        @Override
        public void onConnection(BillingEasyResult result) {
            //提示服务连接结果
            Log.d(TAG, "内购服务已连接:" + result.isSuccess + ":responseCode=" + result.responseCode + ",responseMsg=" + result.responseMsg);
        }

        @Override
        public void onDisconnected() {
            //提示服务已断开
            Log.d(TAG, "内购服务已断开");
        }

        /**
         * Joins each product as "code:price;" with both parts trimmed, e.g. two products give
         * "A:p1;B:p2;". curr_price_info is overwritten on every callback, so an empty list clears
         * the cached prices.
         */
        @Override
        public void onQueryProduct(BillingEasyResult result, List<ProductInfo> skuDetailsList) {
            //提示查询商品信息结果
            Log.d(TAG, "查询商品信息:" + result.isSuccess);

            StringBuilder stringBuilder = new StringBuilder();
            for (ProductInfo skuDetails : skuDetailsList) {
                String code = skuDetails.getCode();
                String price = skuDetails.getPrice(); // 不含 ：
                stringBuilder.append(String.format(Locale.getDefault(), "%s:%s;", code.trim(), price.trim()));
            }

            if (!stringBuilder.toString().isEmpty()) {
                Log.d(TAG, stringBuilder.toString());
            }

            /// h5 要用到 curr_price_info
            curr_price_info = stringBuilder.toString();
            Log.d(TAG, curr_price_info + "内容是····");
        }

        /**
         * utilPurchase runs first, so consume or acknowledge is requested before the purchases are
         * logged.
         */
        @Override
        public void onPurchases(BillingEasyResult result, List<PurchaseInfo> purchaseInfoList) {
            //提示商品购买结果
            utilPurchase(result, purchaseInfoList);
            Log.d(TAG, "购买商品:" + result.isSuccess);
            StringBuilder stringBuilder = new StringBuilder();
            for (PurchaseInfo purchaseInfo : purchaseInfoList) {
                List<ProductConfig> productConfigList = purchaseInfo.getProductList();
                for (ProductConfig productConfig : productConfigList) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s:%s\n", productConfig.getCode(), purchaseInfo.getOrderId()));
                }
            }
            if (!stringBuilder.toString().isEmpty()) {
                Log.d(TAG, stringBuilder.toString());
            }
        }

        /**
         * Pending orders found by a query get the same consume handling as new purchases, so their
         * consumption also ends in onPaySuccess built from the current curr_ fields.
         */
        @Override
        public void onQueryOrder(BillingEasyResult result, List<PurchaseInfo> purchaseInfoList) {
            //提示查询有效订单结果
            utilPurchase(result, purchaseInfoList);
            Log.d(TAG, "查询有效订单:" + result.isSuccess);
            StringBuilder stringBuilder = new StringBuilder();
            for (PurchaseInfo purchaseInfo : purchaseInfoList) {
                List<ProductConfig> productConfigList = purchaseInfo.getProductList();
                for (ProductConfig productConfig : productConfigList) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s:%s\n", productConfig.getCode(), purchaseInfo.getOrderId()));
                }
            }
            if (!stringBuilder.toString().isEmpty()) {
                Log.d(TAG, stringBuilder.toString());
            }
        }

        /**
         * Only logs each product code with its purchase token; history entries are neither
         * consumed nor acknowledged.
         */
        @Override
        public void onQueryOrderHistory(BillingEasyResult result, List<PurchaseHistoryInfo> purchaseHistoryInfoList) {
            //提示查询历史订单结果
            Log.d(TAG, "查询历史订单:" + result.isSuccess);
            StringBuilder stringBuilder = new StringBuilder();
            for (PurchaseHistoryInfo purchaseHistoryInfo : purchaseHistoryInfoList) {
                List<ProductConfig> productConfigList = purchaseHistoryInfo.getProductList();
                for (ProductConfig productConfig : productConfigList) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s:%s\n", productConfig.getCode(), purchaseHistoryInfo.getPurchaseToken()));
                }
            }
            if (!stringBuilder.toString().isEmpty()) {
                Log.d(TAG, stringBuilder.toString());
            }
        }

        /**
         * Sends onPaySuccess whatever result.isSuccess is, combining the token just consumed with
         * the goods id, SKU and pass-through value saved by the latest pay call.
         */
        @Override
        public void onConsume(BillingEasyResult result, String purchaseToken) {
            //消耗性商品提示确认消耗回调
            Log.d(TAG, "确认消耗商品回调:" + result.isSuccess + "____" + purchaseToken);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("method", "onPaySuccess");
                jsonObject.put("goodsId", curr_GOOD_ID);
                jsonObject.put("productId", curr_SKU_ID);
                jsonObject.put("purchaseToken", purchaseToken);
                jsonObject.put("currPayEx", curr_PAY_EX);
                jsonObject.put("id", curr_param_id);
                jsonObject.put("code", 0);
                nativeCallToEgretJs(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts only on a successful result and only on valid purchases. Consumable products are
         * consumed, which leads to onConsume; non-consumables and subscriptions are acknowledged
         * once, skipping those already acknowledged; a null or other type is ignored.
         */
        private void utilPurchase(BillingEasyResult result, List<PurchaseInfo> purchaseInfoList) {
            if (result.isSuccess) {
                for (PurchaseInfo purchaseInfo : purchaseInfoList) {
                    if (purchaseInfo.isValid()) {
                        List<ProductConfig> productConfigList = purchaseInfo.getProductList();
                        for (ProductConfig productConfig : productConfigList) {
                            String type = productConfig.getType();
                            if (type != null) {
                                switch (type) {
                                    case "inapp-consumable":
                                        Log.d(TAG, "消耗物品:" + productConfig.getCode() + "__111111111111111111111__" + purchaseInfo.getPurchaseToken());
                                        BillingEasy.consume(purchaseInfo.getPurchaseToken());
                                        break;
                                    case "inapp-non-consumable":
                                    case "subs":
                                        if (!purchaseInfo.isAcknowledged()) {
                                            BillingEasy.acknowledge(purchaseInfo.getPurchaseToken());
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
