/*
 * Runs the login screen. It validates the user name and password, sends them with user type
 * "channel" and stored app info through SecureAPIRequest, and on success saves the cookies,
 * refresh token, auth bean and dashboard URL before opening WebActivity. The remember option
 * decides what is stored under "loginReq", which autoFillData reads back on the next launch. A URL
 * passed in as "anotherWebUrl", for instance by AppsDaily after a notification tap, is forwarded
 * to WebActivity so the user lands there after logging in.
 */
package com.dg.channel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dg.models.AppInfoBean;
import com.dg.models.LoginRequest;
import com.dg.models.LoginResponseBean;
import com.dg.models.UserCookies;
import com.dg.ui.MaterialDialog;
import com.dg.utils.ADPartnerGlobals;
import com.dg.utils.CoreGsonUtils;
import com.dg.utils.CoreStateStorage;
import com.dg.utils.SecureAPIRequest;
import com.dg.utils.Utils;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements View.OnClickListener
{
    private EditText name, pwd;
    View child;
    private View forgot, loginButton;
    private ProgressDialog prg;
    CheckBox rememberCheck;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated view is kept in child because every snackbar on this screen is anchored to
        // it.
        child = LayoutInflater.from(this).inflate(R.layout.activity_login, null);
        setChildContent(child);
        actionBar.hide();
        actionBar.setTitle(getString(R.string.app_name));
        name = (EditText) findViewById(R.id.txtuserid);
        pwd = (EditText) findViewById(R.id.txtenterpin);
        rememberCheck = (CheckBox) findViewById(R.id.rememberCheck);
        forgot = findViewById(R.id.forgotPassword);
        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        forgot.setOnClickListener(this);
    // Runs after the views are looked up, because it writes into them.
    autoFillData();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Forgot password opens the fixed forgot URL in OtherWebViewActivity rather than a
            // native flow.
            case R.id.forgotPassword:
                Intent help = new Intent(this, OtherWebViewActivity.class);
                help.putExtra("title", "Forgot Password");
                help.putExtra("anotherWebUrl", ADPartnerGlobals.forgotUrl);
                startActivity(help);
                break;
            case R.id.login_button:
                checkData();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own snackbar. Lengths
     * are taken before trimming, so a name of only spaces passes here and is trimmed later in
     * loginApi.
     */
    private void checkData()
    {
        if (name.length() < 1){
            Utils.showSnackBar(child, "Username cannot be empty", Snackbar.LENGTH_SHORT);
            return;
        }
        else if (pwd.length() < 1)
        {
            Utils.showSnackBar(child, "Password cannot be empty", Snackbar.LENGTH_SHORT);
            return;
        }
        else if (!Utils.isNetworkAvailable(LoginActivity.this)) {
            Utils.showSnackBar(child, "Please enable internet connection", Snackbar.LENGTH_SHORT);
            return;
        }
    loginApi();
    }

    private void autoFillData() {
    // rememberCheck defaults to true, so on first launch the box starts ticked.
    if(CoreStateStorage.getBooleanValue(this, "rememberCheck", true)){
            rememberCheck.setChecked(true);
            if(!TextUtils.isEmpty(CoreStateStorage.getValue(this, "loginReq", ""))){
                // The stored value was written through Utils.enString and is read back through
                // Utils.deString before it is parsed.
                LoginRequest request =  CoreGsonUtils.fromJson(Utils.deString(CoreStateStorage.getValue(this, "loginReq","")),LoginRequest.class);
                if(request!=null && request.getUserName()!=null){
                    name.setText(request.getUserName());
                    name.setSelection(name.length());
                    if(request.getPassword()!=null)
                        pwd.setText(request.getPassword());
                }
            }
        }
    }
    /**
     * shouldSetCookie and appCacheClear are passed for WebActivity to act on, and the incoming URL
     * is forwarded only if present. Finishing removes the login screen from the back stack.
     */
    public void startWebActivity(boolean shouldSetCookie){
        Intent web = new Intent(this, WebActivity.class);
        web.putExtra("shouldSetWebviewCookie", shouldSetCookie);
        web.putExtra("appCacheClear", true);
        if(getIntent().getStringExtra("anotherWebUrl")!=null)
        web.putExtra("anotherWebUrl", getIntent().getStringExtra("anotherWebUrl"));
        startActivity(web);
        finish();
    }
    public void loginApi(){
        // The button stays disabled and the dialog cannot be dismissed until a success or failure
        // callback runs, which prevents a second request while one is in flight.
        loginButton.setEnabled(false);
        prg = new ProgressDialog(this);
        prg.setMessage("Please Wait");
        prg.setCancelable(false);
        prg.setCanceledOnTouchOutside(false);
        prg.show();
        LoginRequest req = new LoginRequest();
        // The user name is trimmed, but the password is sent exactly as typed.
        req.setUserName(name
                .getEditableText().toString().trim());
        req.setPassword(pwd
                .getEditableText().toString());
        req.setUserType("channel");
        // Validation info is parsed from the stored "appInfoJson" value.
        req.setValidationInfo( CoreGsonUtils.fromJson(CoreStateStorage.getValue(this, "appInfoJson"),AppInfoBean.class));

        if(rememberCheck.isChecked()){
            // Only the user name is remembered, never the password.
            LoginRequest remembered = new LoginRequest();
            remembered.setUserName(req.getUserName());
            CoreStateStorage.PutValue(this, "loginReq",Utils.enString(CoreGsonUtils.toJson(remembered)));
            CoreStateStorage.PutBooleanValue(this, "rememberCheck",true);
        }else{
            // Unticking the box clears any previously stored user name.
            CoreStateStorage.PutValue(this, "loginReq","");
            CoreStateStorage.PutBooleanValue(this, "rememberCheck",false);
        }
        new SecureAPIRequest<LoginResponseBean>(ADPartnerGlobals.loginUrl,req,null,LoginResponseBean.class, new SecureAPIRequest.onCookieResponseListener<LoginResponseBean>()
        {
            @Override
            public void onConnSuccess(LoginResponseBean response, ArrayList<String> cookie,String url , Object originalRequest)
            {
                prg.dismiss();
                loginButton.setEnabled(true);
                // Cookies are saved only when the response carries some; otherwise an earlier
                // "loginCookies" value stays. AppsDaily checks this value together with
                // "refreshToken".
                if(cookie!=null && cookie.size()>0){
                    UserCookies cookies = new UserCookies();
                    cookies.setCookies(cookie);
                    CoreStateStorage.PutValue(LoginActivity.this,"loginCookies", CoreGsonUtils.toJson(cookies));
                }
                // An error object means the server refused the login, and its message is shown in
                // a dialog; a response with neither error nor data gets a generic snackbar.
                if(response.getError()==null) {
                    if(response.getData()!=null) {
                        CoreStateStorage.PutValue(LoginActivity.this, "userAuthBean", CoreGsonUtils.toJson(response.getData().getUserAuthBean()));
                        CoreStateStorage.PutValue(LoginActivity.this, "refreshToken", response.getData().getRefreshToken());
                        CoreStateStorage.PutValue(LoginActivity.this, "dashboardUrl", response.getData().getUrl());
                        // startWebActivity finishes this activity, so the toast appears while the
                        // screen is already closing.
                        startWebActivity(true);
                        Toast.makeText(LoginActivity.this, "Logging in...", Toast.LENGTH_SHORT).show();
                    }else{
                        Utils.showSnackBar(child, "Something went wrong. Please try again", Snackbar.LENGTH_LONG);
                    }
                }
                else {
                    MaterialDialog materialDialog = new MaterialDialog(LoginActivity.this, 1);
                    materialDialog.setMessage(response.getError().getErrorMsg());
                    materialDialog.setPositiveButton("Ok").show();
                }
            }

            @Override
            public void onConnFail(String errorMsg,String url , Object originalRequest)
            {
                // Connection failures re-enable the button so the user can retry.
                prg.dismiss();
                Utils.showSnackBar(child, errorMsg, Snackbar.LENGTH_LONG);
                loginButton.setEnabled(true);
            }
        });

    }

}
