/*
 * Shows a login screen with three modes and reports the outcome to a static listener. The quick
 * mode shows generated credentials, the account mode prefills a saved username and password, and
 * the phone mode uses an SMS code, with an image captcha when the server asks for one. The static
 * view_type decides which panel initView shows. The tab listeners and server responses change it,
 * and the login button dispatches on it. Phone login chains asynchronous requests: request the SMS
 * code, check it, and when the number is new, fetch random credentials, quick-register them and
 * log in. setCallBackListener must be called before a login finishes, because every success path
 * calls callBackListener.
 */
package com.jallafen.jdh5.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.interfaces.CallBackListener;
import com.jallafen.gamesdk.common.utils_base.net.HttpUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ContextUtils;
import com.jallafen.gamesdk.common.utils_base.utils.DateUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ParameterUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ResourceUtils;
import com.jallafen.gamesdk.common.utils_base.utils.T;
import com.jallafen.gamesdk.common.utils_ui.ToastUtils;
import com.jallafen.jdh5.controller.JDLogin;
import com.jallafen.jdh5.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class JDLoginActivity extends Activity {

    /**
     * Panel selectors stored in view_type. The first three match the tabs and the LOGIN_TYPE
     * extra. PHONE_IMG_VIEW is set only when the SMS-code request returns 11004, and initView has
     * no case for it.
     */
    public static final int KS_LOGIN_VIEW = 1;
    public static final int ZH_LOGIN_VIEW = 2;
    public static final int PHONE_LOGIN_VIEW = 3;
    public static final int PHONE_IMG_VIEW = 4;
    /**
     * Static, so it is shared by every instance of this activity and must be set through
     * setCallBackListener before the activity is started.
     */
    private static CallBackListener<Bundle> callBackListener;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * resume the quick login.
     */
    private static final int GET_STORAGE_PERMISSION = 10173;
    /**
     * Static. It is reset in every onCreate from the LOGIN_TYPE extra, then changed by the tab
     * listeners, msgCodeOnClick and checkImgCode. btnLoginOnClick reads it to choose the login
     * path.
     */
    private static int view_type;
    private Activity mActivity;
    private String game_id;
    private String package_id;
    /**
     * Filled from the msg_action_key of a successful getphonekey or phonekey response, and sent
     * back as msg_action_key in checkPhoneCode.
     */
    private int msgActionKey;
    private TextView loginTitle;
    private TextView ksText;
    private TextView zhText;
    private TextView phoneText;
    private LinearLayout zhLayout;
    private LinearLayout ksLayout;
    private LinearLayout imgCodeLayout;
    private LinearLayout phoneLayout;
    private LinearLayout loadingLayout;
    private TextView lineLeft;
    private TextView lineRight;
    private EditText zhUserName;
    private EditText zhPassword;
    private EditText etPhone;
    private EditText etPhoneCode;
    private EditText etImgCode;
    private ImageView imgCode;
    private Button btnLogin;
    private Button btnMsgCode;
    private LinearLayout imgRefresh;
    private TextView ksUserName;
    private TextView ksPassword;
    /**
     * Each of these three strings is used both as the panel title and as the login button label
     * when initView switches panels.
     */
    private String ksStr = "快速登录";
    private String zhStr = "账号登录";
    private String phoneStr = "手机登录";
    /**
     * Created by btnTimer and cleared in its own onFinish, so it is non-null only while a
     * countdown runs.
     */
    private CountDownTimer timer = null;
    private Random random = null;
    /**
     * Set by requestImgCode each time a captcha image is loaded. checkImgCode sends this same
     * value with the typed answer, so the answer is checked against the image last shown.
     */
    private String actionKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name through ResourceUtils rather than through a
        // generated R class.
        setContentView(ResourceUtils.getLayoutId(this, "jd_login_activity_layout"));
        mActivity = this;
        // App and channel ids come from manifest meta-data and are sent as game_id and package_id
        // with the phone login, random user and register requests.
        game_id = ParameterUtils.getMetaData(this, "JDAppId");
        package_id = ParameterUtils.getMetaData(this, "JDChannelId");
        loginTitle = findViewById(ResourceUtils.getId(this,"jd_tv_login_title"));
        ksText = (TextView) findViewById(ResourceUtils.getId(this, "jd_tv_ks_login"));
        ksText.setOnClickListener(ksLoginOnClick);
        zhText = (TextView) findViewById(ResourceUtils.getId(this, "jd_tv_zh_login"));
        zhText.setOnClickListener(zhLoginOnClick);
        phoneText = findViewById(ResourceUtils.getId(this,"jd_tv_phone_login"));
        phoneText.setOnClickListener(phoneLoginOnClick);
        ksLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "jd_layout_ks"));
        zhLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "jd_layout_zh"));
        phoneLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "jd_layout_phone"));
        loadingLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "jd_login_loading"));
        btnLogin = (Button) findViewById(ResourceUtils.getId(this, "jd_btn_login"));
        btnLogin.setOnClickListener(btnLoginOnClick);
        lineLeft = findViewById(ResourceUtils.getId(this,"jd_tv_line_left"));
        lineRight = findViewById(ResourceUtils.getId(this,"jd_tv_line_right"));
        imgCodeLayout = findViewById(ResourceUtils.getId(this,"jd_layout_img_code"));
        // Missing extra falls back to the quick-login panel.
        view_type  = getIntent().getIntExtra("LOGIN_TYPE", KS_LOGIN_VIEW);
        // Must run after all the lookups above, because initView touches every one of these views.
        initView();
    }

    /**
     * 设置回调给插件方
     *
     * @param mCallBackListener
     */
    public static void setCallBackListener(CallBackListener<Bundle> mCallBackListener) {
        callBackListener = mCallBackListener;
    }

    /**
     * Shows the panel for view_type and hides the others, then sets the title, the button text and
     * the tab backgrounds. The selected tab gets the drawable without the _bj suffix. Hiding
     * loadingLayout here is what restores the form after a failed request, which is why the error
     * paths call initView. When view_type is PHONE_IMG_VIEW no case matches and the screen is left
     * unchanged.
     */
    private void initView() {
        switch (view_type){
            case KS_LOGIN_VIEW:
                ksLayout.setVisibility(View.VISIBLE);
                zhLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                lineLeft.setVisibility(View.GONE);
                imgCodeLayout.setVisibility(View.GONE);
                lineRight.setVisibility(View.VISIBLE);
                loginTitle.setText(ksStr);
                btnLogin.setText(ksStr);
                ksText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_bottom_left_radius"));
                zhText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_shape_bj"));
                phoneText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_bottom_right_radius_bj"));
                // The quick panel's credentials are fetched only once per activity instance; see
                // the null guard in initKSLayout.
                initKSLayout();
                break;
            case ZH_LOGIN_VIEW:
                zhLayout.setVisibility(View.VISIBLE);
                ksLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                lineLeft.setVisibility(View.GONE);
                lineRight.setVisibility(View.GONE);
                imgCodeLayout.setVisibility(View.GONE);
                loginTitle.setText(zhStr);
                btnLogin.setText(zhStr);
                ksText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_bottom_left_radius_bj"));
                zhText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_shape"));
                phoneText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_bottom_right_radius_bj"));
                // Unlike the quick panel, the account and phone panels re-read their saved values
                // from SPUtils each time they are shown, overwriting anything typed.
                initZHLayout();
                break;
            case PHONE_LOGIN_VIEW:
                phoneLayout.setVisibility(View.VISIBLE);
                ksLayout.setVisibility(View.GONE);
                zhLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.GONE);
                lineLeft.setVisibility(View.VISIBLE);
                lineRight.setVisibility(View.GONE);
                imgCodeLayout.setVisibility(View.GONE);
                loginTitle.setText(phoneStr);
                btnLogin.setText(phoneStr);
                ksText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_bottom_left_radius_bj"));
                zhText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_shape_bj"));
                phoneText.setBackgroundResource(ResourceUtils.getDrawableId(mActivity,"jd_btn_bottom_right_radius"));
                initPhoneLayout();
                break;
        }
    }

    /**
     * Each tab listener only changes view_type and redraws through initView. No request is made
     * until the login button is pressed.
     */
    View.OnClickListener ksLoginOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view_type = KS_LOGIN_VIEW;
            initView();
        }
    };

    View.OnClickListener zhLoginOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view_type = ZH_LOGIN_VIEW;
            initView();
        }
    };

    View.OnClickListener phoneLoginOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view_type = PHONE_LOGIN_VIEW;
            initView();
        }
    };

    private void initKSLayout() {
        // ksUserName is non-null after the first call, so switching back to this tab keeps the
        // same generated credentials instead of requesting new ones.
        if(ksUserName !=null){
            return;
        }
        ksUserName = (TextView) findViewById(ResourceUtils.getId(this, "jd_tv_ks_username"));
        ksPassword = (TextView) findViewById(ResourceUtils.getId(this,
                "jd_tv_ks_password"));
        // randUser answers asynchronously. The two fields stay as the layout defines them until
        // the bundle arrives with its username and password entries.
        JDLogin.getInstance().randUser(this, new JDLogin.UserLoginCallBack<Bundle>() {
            @Override
            public void onRequestComplete(Bundle bundle) {
                ksUserName.setText(bundle.getString("username"));
                ksPassword.setText(bundle.getString("password"));
            }
        });
    }

    private void initZHLayout() {
        zhUserName = (EditText) findViewById(ResourceUtils.getId(this,
                "jd_et_zh_username"));
        zhPassword = (EditText) findViewById(ResourceUtils.getId(this,
                "jd_et_zh_password"));
        // Prefills the form with whatever is stored under the username and password keys.
        String userName = SPUtils.getInstance(mActivity).getString("username");
        String passWord = SPUtils.getInstance(mActivity).getString("password");
        zhUserName.setText(userName);
        zhPassword.setText(passWord);
    }

    private void initPhoneLayout(){
        etPhone = (EditText) findViewById(ResourceUtils.getId(this, "jd_et_phone"));
        String phone = SPUtils.getInstance(mActivity).getString("phone");
        // The saved number is written by msgCodeOnClick. It is applied only when it is non-empty,
        // so an empty saved value leaves the field as the layout defines it.
        if(!phone.equals("")){
            etPhone.setText(phone);
        }
        etPhoneCode = (EditText) findViewById(ResourceUtils.getId(this, "jd_et_phone_code"));
        btnMsgCode = (Button) findViewById(ResourceUtils.getId(this, "jd_btn_phone_m"));
        btnMsgCode.setOnClickListener(msgCodeOnClick);
    }

    /**
     * Dispatches on view_type. The account and phone branches validate input before any request,
     * and each request path hides the form behind loadingLayout until a callback restores it or
     * reports success.
     */
    View.OnClickListener btnLoginOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view_type){
                case KS_LOGIN_VIEW:
                    // From API 23, the quick login needs both storage permissions because ksLogin
                    // writes a screenshot to external storage. If either is missing, the
                    // permissions are requested and the click returns. onRequestPermissionsResult
                    // then calls ksLogin.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if ((mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                || (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, GET_STORAGE_PERMISSION);
                            return;
                        }
                    }
                    ksLogin();
                    break;
                case ZH_LOGIN_VIEW:
                    // Input is trimmed, so a username or password made only of spaces counts as
                    // empty and is rejected below.
                    String userName = zhUserName.getText().toString().trim();
                    String passWord = zhPassword.getText().toString().trim();
                    if (TextUtils.isEmpty(userName)) {
                        T.show(JDLoginActivity.this, "请输入账号!", Toast.LENGTH_LONG);
                        return;
                    }
                    if (TextUtils.isEmpty(passWord)) {
                        T.show(JDLoginActivity.this, "请输入密码!", Toast.LENGTH_LONG);
                        return;
                    }
                    // The form is hidden during the request. initView shows it again on a non-1000
                    // result.
                    loadingLayout.setVisibility(View.VISIBLE);
                    zhLayout.setVisibility(View.GONE);
                    JDLogin.getInstance().userLogin(JDLoginActivity.this, userName, passWord, new JDLogin.UserLoginCallBack<Bundle>() {
                        @Override
                        public void onRequestComplete(Bundle bundle) {
                            // A code of 1000 only forwards the bundle. Any other code forwards the
                            // same bundle and also redraws the account panel, which hides the
                            // loading view and refills the fields from SPUtils.
                            if (bundle.getInt("code") == 1000) {
                                callBackListener.onSuccess(bundle);
                            } else {
                                callBackListener.onSuccess(bundle);
                                initView();
                            }
                        }
                    });
                    break;
                case PHONE_LOGIN_VIEW:
                    checkPhoneCode();
                    break;
                case PHONE_IMG_VIEW:
                    checkImgCode();
                    break;
            }
            // Hides the soft keyboard after any branch that did not return early. The empty-field
            // and permission returns skip this.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    };

    /**
     * Requests an SMS code for the typed number. A code of 1 stores the action key and starts the
     * resend countdown. A code of 11004 switches to the captcha panel. Any other code, or a
     * malformed response, is ignored apart from the stack trace.
     */
    View.OnClickListener msgCodeOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String phone = etPhone.getText().toString().trim();
            // The number is saved before the emptiness check, so initPhoneLayout prefills it next
            // time, even when it is empty.
            SPUtils.getInstance(mActivity).put("phone",phone);
            if(TextUtils.isEmpty(phone)){
                T.showShort(mActivity,"请输入手机号！");
            }else {
                // Locks the number field once a code has been requested. Only the failure branch
                // of checkPhoneCode makes it focusable again.
                etPhone.setFocusable(false);
                String url = "http://api.sdkhost.example/index.php?r=user/getphonekey&phone=" + phone;
                HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
                    @Override
                    public void onRequestComplete(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            final int code = jsonObject.getInt("code");
                            final String message = jsonObject.getString("message");
                            if(code == 1){
                                JSONObject object = jsonObject.getJSONObject("result");
                                msgActionKey = object.getInt("msg_action_key");
                                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                                btnMsgCode.setFocusableInTouchMode(false);
                                btnTimer();
                            } else if (code == 11004) {
                                imgCodeLayout.setVisibility(View.VISIBLE);
                                phoneLayout.setVisibility(View.GONE);
                                // With view_type set to PHONE_IMG_VIEW, the login button now calls
                                // checkImgCode instead of checkPhoneCode.
                                view_type = PHONE_IMG_VIEW;
                                initImgCode();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    /**
     * Sends the SMS code with msgActionKey, the phone number and the app ids. A code of 1 starts
     * the register-then-login chain through getUserInfo. A code of 2 passes the returned
     * access_token straight to JDLogin.checkPhoneLogin together with callBackListener. Any other
     * code shows the server message, unlocks the number field and send button, and restores the
     * form.
     */
    private void checkPhoneCode() {
        String phoneCode = etPhoneCode.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phoneCode)) {
            T.showShort(mActivity, "请输入短信验证码！");
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("code", phoneCode);
            map.put("msg_action_key", msgActionKey);
            map.put("phone", phone);
            // Sent as the string "true"; paramsConvertUrl turns the map into the query appended to
            // the URL.
            map.put("auto_login", "true");
            map.put("package_id", package_id);
            map.put("game_id", game_id);
            String params = HttpUtils.paramsConvertUrl(map);
            String url = "https://api.sdkhost.example/index.php?r=user/checkphonekey" + params;
            HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String message = object.getString("message");
                        int code = object.getInt("code");
                        if (code == 1) {
                            getUserInfo();
                        } else if (code == 2) {
                            JSONObject jsonObject = object.getJSONObject("result");
                            String token = jsonObject.getString("access_token");
                            JDLogin.getInstance().checkPhoneLogin(JDLoginActivity.this, token, true, callBackListener);
                        } else {
                            T.showShort(mActivity, message);
                            etPhone.setFocusable(true);
                            etPhone.requestFocus();
                            btnMsgCode.setFocusableInTouchMode(true);
                            initView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        initView();
                    }
                }
            });
        }
    }

    /**
     * Asks the server for a random username and password, then hands them to phoneRegister. A
     * malformed response restores the phone form through initView.
     */
    private void getUserInfo() {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("package_id",package_id);
        map.put("game_id",game_id);
        String url = "https://api.sdkhost.example/index.php?r=user/rand" + HttpUtils.paramsConvertUrl(map);
        HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject jsonObject = object.getJSONObject("result");
                    String userName = jsonObject.getString("username");
                    String passWord = jsonObject.getString("password");
                    phoneRegister(userName, passWord);
                } catch (Exception e) {
                    e.printStackTrace();
                    initView();
                }
            }
        });
    }

    /**
     * Registers the random credentials against the typed phone number, adding the device
     * identifiers Utils provides under imei, oaid and xwDeviceId. On code 1 it logs in with the
     * same credentials and forwards the resulting bundle to callBackListener whatever its code.
     * Otherwise it restores the form and shows the server message.
     */
    private void phoneRegister(final String userName, final String passWord) {
        final String phone = etPhone.getText().toString().trim();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("username", userName);
        map.put("password", passWord);
        map.put("phone", phone);
        map.put("package_id", package_id);
        map.put("game_id", game_id);
        map.put("imei", Utils.getInstance().getIMEI(mActivity));
        map.put("oaid", Utils.getInstance().getOaid());
        map.put("xwDeviceId", Utils.getInstance().getDeviceId(mActivity));
        String params = HttpUtils.paramsConvertUrl(map);
        String url = "https://api.sdkhost.example/index.php?r=user/quickRegister" + params;
        HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    String message = object.getString("message");
                    if (code == 1) {
                        JDLogin.getInstance().userLogin(JDLoginActivity.this, userName,
                                passWord,  new JDLogin.UserLoginCallBack<Bundle>() {
                                    @Override
                                    public void onRequestComplete(Bundle bundle) {
                                        callBackListener.onSuccess(bundle);
                                    }
                                });
                    } else {
                        initView();
                        T.showShort(mActivity, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    initView();
                }
            }
        });
    }

    /**
     * Submits the typed captcha with the phone number and the actionKey of the image last loaded.
     * On success it stores the new msgActionKey, returns to the phone panel and starts the resend
     * countdown. On failure it shows a fixed error and leaves the same captcha image in place.
     */
    private void checkImgCode(){
        final String imgCode = etImgCode.getText().toString().trim();
        final String phone = etPhone.getText().toString().trim();
        if(TextUtils.isEmpty(imgCode)){
            T.showShort(mActivity,"请输入验证码！");
        }else{
            String url = "http://api.sdkhost.example/index.php?r=user/phonekey&phone=" + phone + "&code=" + imgCode + "&action_key=" + actionKey;
            HttpUtils.doGetAsyn(mActivity, url, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        String message = object.getString("message");
                        if(code == 1){
                            JSONObject jsonObject = object.getJSONObject("result");
                            msgActionKey = jsonObject.getInt("msg_action_key");
                            view_type = PHONE_LOGIN_VIEW;
                            initView();
                            btnTimer();
                            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                        }else{
                            T.showShort(mActivity,"验证码错误！");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The screenshot is taken while the quick panel is still visible, before it is swapped for the
     * loading view, so the saved image shows the generated username and password. The credentials
     * are then registered. Only a true result goes on to userLogin, and false restores the quick
     * panel.
     */
    public void ksLogin() {
        final Bitmap screenshot = convertViewToBitmap(getWindow().getDecorView());
        saveImageToGallery(this, screenshot);
        loadingLayout.setVisibility(View.VISIBLE);
        ksLayout.setVisibility(View.GONE);
        final String username_ks = ksUserName.getText().toString().trim();
        final String password_ks = ksPassword.getText().toString().trim();
        JDLogin.getInstance().userRegister(this, username_ks, password_ks, new JDLogin.UserLoginCallBack<Boolean>() {
            @Override
            public void onRequestComplete(Boolean success) {
                if(success) {
                    JDLogin.getInstance().userLogin(JDLoginActivity.this, username_ks, password_ks, new JDLogin.UserLoginCallBack<Bundle>() {
                        @Override
                        public void onRequestComplete(Bundle bundle) {
                            // Same rule as the account login: 1000 only forwards the bundle, and
                            // any other code forwards it and redraws the quick panel.
                            if (bundle.getInt("code") == 1000) {
                                callBackListener.onSuccess(bundle);
                            } else {
                                callBackListener.onSuccess(bundle);
                                initView();
                            }
                        }
                    });
                }else{
                    initView();
                }
            }
        });
    }

    /**
     * Because initView has no PHONE_IMG_VIEW case, this method sets the captcha title and button
     * text itself. It binds the refresh area and loads the first image.
     */
    private void initImgCode(){
        loginTitle.setText("输入图中验证码");
        btnLogin.setText("提交");
        imgRefresh = findViewById(ResourceUtils.getId(this,"jd_layout_getCode"));
        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestImgCode();
            }
        });
        imgCode = findViewById(ResourceUtils.getId(this,"jd_img_code"));
        etImgCode = findViewById(ResourceUtils.getId(this,"jd_et_img_code"));
        requestImgCode();
    }

    private void requestImgCode(){
        if(random == null){
            random = new Random();
        }
        // The key is the current time with a random number from 0 to 98 appended as text. For
        // example, time 123456 and random 7 give "1234567". Each call therefore builds a new URL,
        // so the captcha image Glide loads changes with every refresh.
        actionKey = DateUtils.getCurTimeLong() + "" + random.nextInt(99);
        String url = "http://api.sdkhost.example/index.php?r=user/gemkeys&action_key=" + actionKey;
        Glide.with(mActivity)
                .load(url)
                .fitCenter()
                .into(imgCode);
    }

    /**
     * 按钮倒计时
     */
    private void btnTimer() {
        // The send button is made unclickable for 30 seconds, counting down once per second. With
        // 29000 ms left, onTick shows "29s". onFinish restores the label, makes the button
        // clickable again and drops the timer.
        btnMsgCode.setClickable(false);
        timer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long time = millisUntilFinished / 1000;
                btnMsgCode.setText(time + "s");
            }

            @Override
            public void onFinish() {
                btnMsgCode.setText("验证码");
                btnMsgCode.setClickable(true);
                timer.cancel();
                timer = null;
            }
        };
        timer.start();
    }

    /**
     * Measures the view with UNSPECIFIED specs, so it takes its wanted size, lays it out at the
     * origin with that size, and returns the drawing cache bitmap built from that layout.
     */
    public static Bitmap convertViewToBitmap(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Only the back key reaches the default handling. Every other key down returns false, meaning
     * not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Returns false for every key without calling super, so the activity's default key-up handling
     * is not run here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into a folder at the external storage root, creating
     * that folder if needed. The file name ends in the current time in milliseconds, for example
     * ...1234.jpg. The file is then registered with MediaStore. A failure while writing or
     * inserting returns early, so neither the scan broadcast nor the toast happens.
     */
    public static void saveImageToGallery(Context context, Bitmap bm) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = "jingdian" + System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                .fromFile(file)));

        // Tells the user the account and password were captured to the album, in case the password
        // is forgotten.
        ToastUtils.showToast(context, "账号密码已截图到相册，如果忘记密码请在相册查看！");
    }

    /**
     * Only the quick-login branch requests GET_STORAGE_PERMISSION. ksLogin is resumed without
     * checking grantResults, so the login proceeds whether or not the permissions were granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GET_STORAGE_PERMISSION) {
            ksLogin();
        }
    }

    /**
     * Delegates to the default back behaviour, which finishes the activity without calling
     * callBackListener.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
