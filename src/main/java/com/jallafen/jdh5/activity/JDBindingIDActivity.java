/*
 * Collects a real name and an ID number, checks them locally, and sends them as an asynchronous
 * GET to the real-name certification endpoint. The stored access_token goes with them, and both it
 * and the displayed account name are read from SPUtils storage. A server code of 1 shows a success
 * toast and closes the screen. Any other code shows the server's message and leaves the form open
 * for another try.
 */
package com.jallafen.jdh5.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.gamesdk.common.utils_base.cache.SPUtils;
import com.jallafen.gamesdk.common.utils_base.net.HttpUtils;
import com.jallafen.gamesdk.common.utils_base.utils.RegexUtils;
import com.jallafen.gamesdk.common.utils_base.utils.ResourceUtils;
import com.jallafen.gamesdk.common.utils_base.utils.T;
import com.jallafen.gamesdk.common.utils_ui.ToastUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 身份认证页面
 */

public class JDBindingIDActivity extends Activity {

    /**
     * Set to this in onCreate; the close listener reads it only when clicked, which is after
     * onCreate.
     */
    private Activity activity;
    private ImageView imgClose;
    private EditText etName;
    private EditText etID;
    private TextView tvAccount;
    private Button btnSubmit;

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.finish();
        }
    };

    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the name is trimmed; the ID number is checked and sent exactly as typed.
            String realName = etName.getText().toString().trim();
            String idNumber = etID.getText().toString();

            // Stops at the first failed check, which has already shown its own message.
            if(isInputInvalid(realName, idNumber)) {
                return;
            }

            String access_token = SPUtils.getInstance(JDBindingIDActivity.this).getString("access_token");

            Map<String, String> params = new HashMap<>();

            // Each value is encoded as UTF-8. If any encode call throws, the pairs added before it
            // stay in the map and the rest are left out of the request.
            try {
                params.put("realname", URLEncoder.encode(realName, "utf-8"));
                params.put("idnumber", URLEncoder.encode(idNumber, "utf-8"));
                params.put("access_token", URLEncoder.encode(access_token, "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String urlStrParams = "https://api.game-sdk.example/index.php?r=user/realcertification"
                    + HttpUtils.paramsConvertUrl(params);

            HttpUtils.doGetAsyn(JDBindingIDActivity.this, urlStrParams, new HttpUtils.CallBack() {
                @Override
                public void onRequestComplete(String result) {

                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // A result that is not a JSON object with an integer code lands in the
                        // catch and shows a generic failure toast. So does a failure reply without
                        // a message.
                        if(jsonObject.getInt("code") == 1) {
                            ToastUtils.showToast(JDBindingIDActivity.this, "绑定成功");
                            JDBindingIDActivity.this.finish();
                        }else {
                            ToastUtils.showToast(JDBindingIDActivity.this, jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showToast(JDBindingIDActivity.this, "绑定失败");
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "jd_binding_id_activity_layout"));
        activity = this;
        String username = SPUtils.getInstance(this).getString("username");

        imgClose = (ImageView) findViewById(ResourceUtils.getId(this, "jd_img_binding_close"));
        imgClose.setOnClickListener(closeClickListener);
        etName = (EditText) findViewById(ResourceUtils.getId(this, "jd_et_name_text"));
        etID = (EditText) findViewById(ResourceUtils.getId(this, "jd_et_id_text"));
        tvAccount = (TextView) findViewById(ResourceUtils.getId(this, "jd_tv_account_text"));
        tvAccount.setText("当前认证账号："+username);
        btnSubmit = (Button) findViewById(ResourceUtils.getId(this, "jd_btn_submit"));
        btnSubmit.setOnClickListener(submitClickListener);
    }

    /**
     * Checks run in this order: empty name, empty ID, then RegexUtils.isCard. It returns true on
     * the first failure after one short message, and false when all pass.
     */
    private boolean isInputInvalid(String name, String id) {
        if(name.length() == 0) {
            T.showShort(
                    this,
                    "请输入姓名！");
            return true;
        }else if(id.length() == 0) {
            T.showShort(
                    this,
                    "请输入身份证号！");
            return true;
        }else if(!RegexUtils.isCard(id)) {
            T.showShort(
                    this,
                    "身份证格式有误！");
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back goes to the default handling, which closes the screen; every other key returns false
     * without reaching super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Mirrors onKeyDown, so the back key's default key-up step still runs and other keys skip it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        return false;
    }
}
