/*
 * Takes an account and a password, runs the view model's login off the main thread, and on success
 * opens the verification code screen. credentialsWatcher and updateLoginButton keep the login
 * button enabled only while both fields have text and no login is running. loggingIn is set before
 * the request and cleared in onLoginResult, which both the success and the error path reach. A
 * negative status shows an error; any other status sets the verify method and navigates on.
 * onDestroy disposes the pending login.
 */
package com.quadato.datamigration.capture;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import icloud.viewmodel.ICloudLoginViewModel;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.ui.UiUtils2;
import com.quadato.datamigration.util.NetworkUtils;

public class ICloudLogInActivity extends MigrationBaseActivity implements View.OnClickListener {
    private EditText accountInput = null;
    private EditText passwordInput = null;
    private Button loginButton = null;
    private ICloudLoginViewModel viewModel = null;
    /**
     * Set when a login starts and cleared only in onLoginResult, so the button stays disabled for
     * the whole request.
     */
    private boolean loggingIn = false;
    private TextView errorText = null;
    private ImageView eyeIcon = null;
    private boolean passwordVisible = false;//Record password display status
    private ImageView clearIcon = null;
    private View clearContainer = null;
    private Disposable loginDisposable = null;

    /**
     * The status from viewModel.login, or -1 from onLoginError, chooses the outcome. For example,
     * 0 or 1 sets SMS verification to true and 2 sets it to false; both then open the code screen.
     */
    private void onLoginResult(int status) {
        loggingIn = false;
        if (status < 0) {//Handling results of error status
            errorText.setVisibility(View.VISIBLE);
            errorText.setTextColor(getResources().getColor(R.color.error_color));
            errorText.setText(R.string.account_login_error);
        } else {
            viewModel.setVerifyMethodSms(status <= 1);
            navigateToLoginCode();
        }
        // Runs after loggingIn is cleared, so the button becomes enabled again if both fields
        // still have text.
        updateLoginButton();
    }

    /**
     * Account and password edits re-run the button check; the clear icon is shown only while the password
     * is non-empty.
     */
    private TextWatcher credentialsWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateLoginButton();
                    if (passwordInput.getText().length() > 0) {
                        clearIcon.setVisibility(View.VISIBLE);
                        clearContainer.setVisibility(View.VISIBLE);
                    } else {
                        clearIcon.setVisibility(View.INVISIBLE);
                        clearContainer.setVisibility(View.INVISIBLE);
                    }
                }
            };

    /**
     * Any exception thrown by login is printed and treated as status -1. The throws clause lets it
     * be used as the error consumer.
     */
    private void onLoginError(Throwable e) throws Exception {
        e.printStackTrace();
        onLoginResult(-1);
    }

    /**
     * This activity is not finished, so back from the code screen returns to the filled-in form.
     */
    private void navigateToLoginCode() {
        Intent intent = new Intent();
        intent.setClass(this, ICloudLoginCodeActivity.class);
        startActivity(intent);
    }

    /***
     * login button logic
     */
    private void updateLoginButton() {
        // A running login takes priority over field contents.
        if (loggingIn) {
            loginButton.setEnabled(false);

        } else if (passwordInput.getText().length() > 0 && accountInput.getText().length() > 0) {
            loginButton.setEnabled(true);

        } else {
            //Both the account and password must be entered
            loginButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login: {
                //Check if the network is connected
                if (!NetworkUtils.isNetConnected(this)) {
                    UiUtils2.showWifiSettingsDialog(this);
                    return;
                }
                //Login
                //Account password cannot be empty
                String account = accountInput.getText().toString();
                String password = passwordInput.getText().toString();
                // Empty fields leave the switch without starting a login; the disabled button
                // normally prevents this tap.
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    break;
                }
                loggingIn = true;
                updateLoginButton();
                //Start Authorization
                loginDisposable = Observable.create(
                        new ObservableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(ObservableEmitter<Integer> rxFlow) throws Exception {
                                // login runs on the Schedulers.io() scheduler; the result is observed
                                // on the main thread, where the views are updated.
                                rxFlow.onNext(viewModel.login(account, password));
                                rxFlow.onComplete();
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(integer -> onLoginResponse(integer), e -> onLoginError(e));
            }
            break;
            case R.id.log_in_et_password_clear: {
                // Emptying the text triggers credentialsWatcher, which hides the clear icon and
                // disables the button.
                passwordInput.setText("");
                // Only the text is reset; the error view keeps its visibility and colour from a
                // failed attempt.
                errorText.setText(R.string.login_error_text_tip);
            }
            break;
            case R.id.login_eye: {
                // Toggles between showing the password as plain text and hiding it. The cursor is
                // moved to the end afterwards because changing the transformation method moves the
                // selection.
                passwordVisible = !passwordVisible;

                if (passwordVisible) {
                    eyeIcon.setImageResource(R.drawable.migration_tran_eye_open);
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    eyeIcon.setImageResource(R.drawable.migration_tran_eye_close);
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //set cursor to the end
                passwordInput.setSelection(passwordInput.getText().length());
            }
            default:
                break;
        }
    }

    /**
     * Adapts the Integer emitted by the login stream to onLoginResult; the throws clause matches
     * the consumer type.
     */
    private void onLoginResponse(Integer integer) throws Exception {
        onLoginResult(integer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icloud_login);
        configureActionBar();
        viewModel = new ViewModelProvider(this).get(ICloudLoginViewModel.class);
        accountInput = (EditText) findViewById(R.id.log_in_account_input);
        passwordInput = (EditText) findViewById(R.id.password_input);
        passwordInput.addTextChangedListener(credentialsWatcher);
        // One watcher serves both fields because the button check needs both of them.
        accountInput.addTextChangedListener(credentialsWatcher);
        errorText = (TextView) findViewById(R.id.log_in_tv_password_error);
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        eyeIcon = (ImageView) findViewById(R.id.login_eye);
        eyeIcon.setOnClickListener(this);
        clearIcon = (ImageView) findViewById(R.id.log_in_et_password_clear);
        clearIcon.setOnClickListener(this);
        clearContainer = (View) findViewById(R.id.log_in_password_clear_container);
    }

    @Override
    protected void onDestroy() {
        // null means no login was ever started.
        if (loginDisposable != null) {
            loginDisposable.dispose();
        }
        super.onDestroy();
    }
}
