/*
 * Asks the user to grant a permission in system settings and closes once that permission is
 * present. The permission_type extra picks the texts in onCreate and the check in handleBack: 1
 * checks external storage write, 2 checks write-settings access, and 0 checks nothing. onResume
 * calls handleBack(false) so the screen finishes quietly once the user returns with the permission
 * granted. Back calls handleBack(true), which also goes home when a type 1 or 2 permission is
 * still missing, and does a normal back for type 0.
 */
package com.quadato.datamigration.capture;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

/**
 * 自定义UI的申请安全模块相关权限的页面
 */
public class OpenPermissionActivity extends MigrationBaseActivity
        implements View.OnClickListener {

    private static final String TAG = "OpenPermissionActivity";

    private Button settingsButton;
    private TextView titleText;
    private TextView messageText;
    /**
     * 0 when the extra is absent; it also serves as the request code for the Flyme settings
     * screen.
     */
    private int permissionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_permission);
        getSupportActionBar().l();
        titleText = (TextView) findViewById(R.id.title_permission);
        messageText = (TextView) findViewById(R.id.permission_message);
        settingsButton = (Button) findViewById(R.id.go_settings);
        settingsButton.setOnClickListener(this);

        Intent intent = getIntent();
        // Without an intent the default texts stay and permissionType stays 0.
        if (intent == null) {
            return;
        }
        permissionType = intent.getIntExtra("permission_type", 0);

        if(permissionType == 1) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(
                    getString(R.string.external_storage_permission_required_dialog_title));
            messageText.setText(
                    getString(R.string.storage_permission_required_dialog_summary));
        } else if (permissionType == 2) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.permission_setting_required_dialog_title));
            messageText.setText(getString(R.string.storage_permission_required_dialog_summary));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MzLog.debugWithTag(TAG, "onActivityResult -> requestCode : " + requestCode);
        // Request code 0 only arrives from the Flyme path with permissionType 0, which has no
        // permission to check on resume, so it finishes here.
        if (requestCode == 0) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.go_settings:
                try {
                    // On Flyme the vendor security screen is opened for a result; elsewhere the
                    // standard app details screen is opened without one, and the return is handled
                    // by onResume.
                    if (SystemUtils.isFlymeOs()) {
                        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                        intent.putExtra("packageName", getPackageName());
                        startActivityForResult(intent, permissionType);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    MzLog.errorMessage(TAG, "Exception : " + e);
                }
                break;
            default:
                break;
        }
    }
    /**
     * force is false from onResume, where only a granted permission ends the screen, and true from
     * back, where a missing permission sends the user home instead.
     */
    private void handleBack(boolean force) {
        switch (permissionType) {
            // Type 0 has nothing to check, so resume never finishes it.
            case 0:
                if (force) {
                    super.onBackPressed();
                }
                break;
            case 1:
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else if (force) {
                    goToHome();
                }
                break;
            case 2:
                // Write-settings access is accepted on API 23 and newer; the SDK check runs
                // before canWrite.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
                    finish();
                } else if (force) {
                    goToHome();
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleBack(false);
    }

    @Override
    public void onBackPressed() {
        handleBack(true);
    }

}
