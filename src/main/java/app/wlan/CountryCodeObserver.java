/*
 * Watches the global Wi-Fi country code setting and tells the WlanProtocol singleton whether 5 GHz
 * soft AP is supported, which holds only when the code is "cn" in any letter case. register
 * subscribes to the setting's URI and evaluates the current value at once, and every later change
 * evaluates it again.
 */
package app.wlan;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.quadato.datamigration.util.ReflectUtils;

public class CountryCodeObserver extends ContentObserver {
    private String countryCodeKey = null;
    private Context context;

    public CountryCodeObserver(Context context, Handler handler) {
        super(handler);
        this.context = context.getApplicationContext();
    }

    /**
     * Looks up the key name once through reflection on Settings.Global and caches it. A literal
     * key is used when the field cannot be read.
     */
    private String getCountryCodeKey() {
        if (this.countryCodeKey == null) {
            this.countryCodeKey = (String) ReflectUtils.getStaticFieldByName("android.provider.Settings$Global", "WIFI_COUNTRY_CODE");
            if (this.countryCodeKey == null) {
                this.countryCodeKey = "wifi_country_code";
            }
        }
        return this.countryCodeKey;
    }

    private void updateSoftApSupport() {
        // A null setting fails equalsIgnoreCase, so a missing code counts as unsupported.
        if ("cn".equalsIgnoreCase(Settings.Global.getString(this.context.getContentResolver(), getCountryCodeKey()))) {
            Log.i("ContryCodeObserver", "WIFI_COUNTRY_CODE is China, 5G softAP is supported by receiver.");
            WlanProtocol.getInstance(this.context).setCountry5GSupported(true);
            return;
        }
        Log.i("ContryCodeObserver", "WIFI_COUNTRY_CODE is not China, upsupport 5G softAP");
        WlanProtocol.getInstance(this.context).setCountry5GSupported(false);
    }

    public void register() {
        // The update right after registering covers the value that was present before any change
        // arrives.
        this.context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(getCountryCodeKey()), true, this);
        updateSoftApSupport();
    }

    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        updateSoftApSupport();
    }
}
