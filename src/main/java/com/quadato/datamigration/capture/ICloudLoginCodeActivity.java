/*
 * Second login step: requests a verification code, counts down before a new code can be sent, and
 * submits the entered code. The verify method flag lives in the view model. changeMethodObserver
 * reacts to every value by restarting the countdown, which requests a code when it subscribes, and
 * by switching the texts; the change-method link flips that flag. verifyCode checks the code on an
 * io thread and opens ICloudLoadDataActivity when it is accepted. The observer is registered at
 * the end of onCreate and removed in onDestroy.
 */
package com.quadato.datamigration.capture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import icloud.viewmodel.ICloudLoginViewModel;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.ui.UiUtils2;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;

import java.util.concurrent.TimeUnit;

public class ICloudLoginCodeActivity extends MigrationBaseActivity implements View.OnClickListener {
    private ICloudLoginViewModel viewModel = null;
    private Button submitButton;
    private EditText codeInput;
    private TextView changeMethodText = null;
    private TextView resendText = null;
    private TextView errorText;
    /**
     * Stored in doOnSubscribe so that the next startCountdown can dispose the running timer.
     */
    private Disposable countdownDisposable = null;
    private static final String TAG = "ICloudLoginCodeActivity";

    /**
     * Every change of verify method restarts the countdown, which also requests a new code, then
     * updates the texts for that method.
     */
    // Typed Boolean: observeVerifyMethodSms and removeVerifyMethodObserver take an Observer<Boolean>.
    private Observer<Boolean> changeMethodObserver =
            new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean value) {
                    MzLog.debugWithTag(TAG, "mChangeMethodObserver value " + value);
                    // The countdown starts before the texts change; its code request runs on an io
                    // thread, so it is not ordered against getSessionInfo.
                    startCountdown();
                    if (viewModel.isVerifyMethodSms()) {
                        //sms verification
                        changeMethodText.setText(R.string.account_verify_using_trusted_device);
                        viewModel.getSessionInfo();
                        String errorTips =
                                getResources().getString(R.string.account_verify_announce_sms, "");
                        errorText.setText(errorTips);
                    } else {
                        //trusted device verification
                        changeMethodText.setText(R.string.use_sms_verification);
                        errorText.setText(R.string.account_verify_announce_td);
                    }
                }
            };

    /***
     * submit button logic
     */
    private TextWatcher codeWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Submit is enabled only while at least one character is entered.
                    if (codeInput.getText().length() > 0) {
                        submitButton.setEnabled(true);

                    } else {
                        submitButton.setEnabled(false);
                    }
                }
            };

    /**
     * Disables both links, stops any earlier timer, then ticks 0 to 59 once a second, starting at
     * once. The resend text counts from 60S down to 1S; change-method is enabled at tick 10, about
     * 10 seconds in; completion after the last tick restores the resend text and enables both
     * links.
     */
    private void startCountdown() {
        resendText.setEnabled(false);
        changeMethodText.setEnabled(false);
        // Without this, two timers would write to the same text.
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
        Observable.intervalRange(0L, 60L, 0L, 1L, TimeUnit.SECONDS)
                .doOnSubscribe(
                        new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                // doOnSubscribe sits upstream of subscribeOn, so it runs on the io
                                // thread, and requestCode runs there too, once per countdown.
                                countdownDisposable = disposable;
                                viewModel.requestCode();
                                MzLog.debugWithTag(TAG, " onSubscribe ");
                            }
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new io.reactivex.Observer<Long>() {
                            @Override
                            public void onNext(Long aLong) {
                                resendText.setText(60L - aLong + "S");
                                if (aLong == 10) {
                                    changeMethodText.setEnabled(true);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                            }

                            @Override
                            public void onComplete() {
                                MzLog.debugWithTag(TAG, "sendVerifyCodeUpdateView onComplete");
                                resendText.setText(R.string.resend_verification_code);
                                resendText.setEnabled(true);
                                changeMethodText.setEnabled(true);
                            }

                            @Override
                            public void onSubscribe(Disposable disposable) {
                            }
                        });
    }

    private void navigateToICloudData() {
        Intent intent = new Intent();
        intent.setClass(this, ICloudLoadDataActivity.class);
        startActivity(intent);
    }

    /**
     * SuppressLint("NewApi") covers the Context.getColor call, which exists from API 23.
     */
    @SuppressLint("NewApi")
    private void verifyCode(String code) {
        // Stays disabled until onComplete, or onError when the check throws, re-enables it.
        submitButton.setEnabled(false);
        Observable.create(
                new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> rxFlow) throws Exception {
                        // Runs on the io thread. An exception thrown here goes to onError instead
                        // of onNext.
                        rxFlow.onNext(viewModel.verifyCode(code));
                        rxFlow.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new io.reactivex.Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable disposable) {
                            }

                            @Override
                            public void onNext(Boolean aBoolean) {
                                MzLog.debugWithTag(TAG, " verify code result " + aBoolean);
                                // true opens the data screen without finishing this one; false
                                // shows the error text in the error colour and leaves the code in
                                // place for editing.
                                if (aBoolean) {
                                    navigateToICloudData();

                                } else {
                                    errorText.setText(R.string.verify_code_error);
                                    errorText.setTextColor(getColor(R.color.error_color));
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                MzLog.debugWithTag(TAG, " verify code failed " + e);
                                submitButton.setEnabled(true);
                            }

                            @Override
                            public void onComplete() {
                                submitButton.setEnabled(true);
                            }
                        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_verify_method:
                // Flipping the flag makes the view model notify changeMethodObserver, which
                // restarts the countdown and requests a code.
                viewModel.setVerifyMethodSms(!viewModel.isVerifyMethodSms());
                break;
            case R.id.resent_verification_code:
                // Resending restarts the countdown, and its subscription requests a new code.
                startCountdown();
                break;
            case R.id.submit: {
                //Check if the network is connected
                if (!NetworkUtils.isNetConnected(this)) {
                    UiUtils2.showWifiSettingsDialog(this);
                    return;
                }
                String code = codeInput.getText().toString();
                // An empty code is only logged; the watcher normally keeps submit disabled in that
                // case.
                if (TextUtils.isEmpty(code)) {
                    MzLog.debugWithTag(TAG, " code is empty");
                    return;
                }
                verifyCode(code);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icloud_login_code);
        configureActionBar();
        viewModel = new ViewModelProvider(this).get(ICloudLoginViewModel.class);
        changeMethodText = (TextView) findViewById(R.id.change_verify_method);
        resendText = (TextView) findViewById(R.id.resent_verification_code);
        submitButton = (Button) findViewById(R.id.submit);
        codeInput = (EditText) findViewById(R.id.code_input_layout);
        errorText = (TextView) findViewById(R.id.tips);
        // With secondary auth the change-method link is hidden and never gets a click listener.
        if (viewModel.hasSecondaryAuth()) {
            changeMethodText.setVisibility(View.GONE);
        } else {
            changeMethodText.setOnClickListener(this);
        }
        codeInput.addTextChangedListener(codeWatcher);
        resendText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Registered last, so every view the observer updates is already bound.
        viewModel.observeVerifyMethodSms(this, changeMethodObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the observer by the same instance that onCreate registered.
        viewModel.removeVerifyMethodObserver(changeMethodObserver);
    }
}
