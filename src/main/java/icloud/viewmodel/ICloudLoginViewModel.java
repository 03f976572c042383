/*
 * Drives the iCloud sign-in and two-step verification flow for the UI. login signs in through an
 * ICloudClient and reports the auth method, requestCode asks for a verification code on an I/O
 * thread, and verifyCode checks the code the user typed. The credentials from the last login call
 * with non-empty arguments, and the SMS-versus-device choice, are held in static fields, so every
 * instance of this view model sees the same values. login must run before requestCode on the
 * device-code path, because that path sends the stored user name and password.
 */
package icloud.viewmodel;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandle;

import cloudapi.ICloudClient;

import com.localebro.okhttpprofiler.OkHttpProfilerInterceptor;
import com.quadato.datamigration.util.MzLog;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import session.SessionInfo;

public class ICloudLoginViewModel extends AndroidViewModel {

    private static final String TAG = "ICloudLoginVM";

    private ICloudClient loginService;

    /**
     * Starts as true, so SMS is the default verification path; being static, a change made through
     * one instance reaches observers registered through any other.
     */
    private static final MutableLiveData<Boolean> verifyMethodSms = new MutableLiveData<>(true);

    /**
     * Filled by login and read by sendCodeToDevice; while it or the password is still empty, the
     * device-code branch sends nothing.
     */
    private static String userName = "";

    private static String userPasswd = "";

    public ICloudLoginViewModel(Application application, SavedStateHandle savedStateHandle) {
        super(application);
        loginService = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connecting may take up to one minute and each read up to 30 seconds; the profiler
        // interceptor is added only when the app is built debuggable.
        builder.connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.SECONDS);
        if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            builder.addInterceptor(new OkHttpProfilerInterceptor());
        }
        loginService = ICloudClient.create(application.getApplicationContext(), builder);
    }

    /**
     * Sends the code over the path chosen by verifyMethodSms. SMS needs no credentials, while the
     * idmsa path resends the stored credentials and counts as successful only if the client also
     * holds session data afterwards. Either result is only logged.
     */
    private void sendCodeToDevice() {
        Boolean smsMethod = verifyMethodSms.getValue();

        MzLog.debugWithTag(TAG, " sendCodeToDevice mVerifyMethodSms = " + smsMethod
                + " mUserName " + userName + " mUserPasswd " + "***");
        if (smsMethod) {
            Object result = loginService.sendSmsCode();
            MzLog.debugWithTag(TAG, " sendCodeToDevice sms result " + result + ",");
        } else {
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPasswd)) {
                boolean result = loginService.sendIdmsaCode(userName, userPasswd.toCharArray());
                result = result && (loginService.getSessionData() != null);
                MzLog.debugWithTag(TAG, " sendCodeToDevice idmsa result " + result);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        MzLog.debugWithTag(TAG, " onCleared ");
    }

    /**
     * Returns -1 when either argument is empty, when there is no client, or when signIn yields
     * null; otherwise it returns the client's auth method. The credentials are stored before the
     * attempt, even if it then fails.
     */
    public int login(String username, String passwd) {
        int result = -1;
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(passwd) && loginService != null) {
            userName = username;
            userPasswd = passwd;
            loginService.reset();
            Object ret = loginService.signIn(username, passwd.toCharArray());
            if (ret != null) {
                result = loginService.getAuthMethod();
                MzLog.debugWithTag(TAG, " authMethod " + result);
            }
        }
        return result;
    }

    public SessionInfo getSessionInfo() {
        return null;
    }

    /**
     * Routes the code to verifySmsCode or verifyDeviceCode according to the current flag, so a
     * switch of method must be set before this call.
     */
    public boolean verifyCode(String code) {
        Boolean smsMethod = verifyMethodSms.getValue();
        MzLog.debugWithTag(TAG, " verifyCode code = " + "***"
                + " mVerifyMethodSms " +  smsMethod
                + " mUserPasswd " + "***");
        boolean result = (smsMethod)
                ? loginService.verifySmsCode(code)
                : loginService.verifyDeviceCode(code);
        return result;
    }

    public boolean hasSecondaryAuth() {
        // True only when the auth method is exactly 1, the single integer strictly between 0 and
        // 2; -1, 0 and 2 all give false.
        return loginService.getAuthMethod() < 2 && loginService.getAuthMethod() > 0;
    }

    public void observeVerifyMethodSms(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
        if (lifecycleOwner != null && observer != null) {
            verifyMethodSms.observe(lifecycleOwner, observer);
        }
    }

    private void sendCodeAfterDelay(Integer delay) throws Exception {
        sendCodeToDevice();
    }

    public void requestCode() {
        // Emits one value on the RxJava I/O scheduler so the network calls in sendCodeToDevice run
        // off the caller's thread; failures are only logged.
        Observable.just(1).subscribeOn(Schedulers.io()).subscribe(this::sendCodeAfterDelay,
                throwable -> MzLog.debugWithTag(TAG, " requestCode failed " + throwable));
    }

    public boolean isVerifyMethodSms() {
        return verifyMethodSms.getValue();
    }

    /**
     * Uses setValue, which LiveData requires to be called on the main thread.
     */
    public void setVerifyMethodSms(boolean isSms) {
        verifyMethodSms.setValue(isSms);
    }

    public void removeVerifyMethodObserver(Observer<Boolean> observer) {
        if (observer != null) {
            verifyMethodSms.removeObserver(observer);
        }
    }
}
