/*
 * Shows the about preferences and wires their clicks: the agreement, privacy, child policy and
 * open-source entries open pages through PolicySdk or PolicyNavigator, and the withdrawal entry
 * builds a message with tappable privacy links and shows PolicySdk's withdrawal dialog. Every
 * click listener is throttled by PreferenceDullClickListener. Confirming withdrawal turns the
 * notify permission off, starts a record upload through PolicySdk and finishes the host activity.
 * An optional update preference found in onCreate gets onStart and onStop forwarded from the
 * fragment's own lifecycle.
 */
package com.quadato.datamigration.capture.about

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import com.meizu.flyme.policy.sdk.PolicySdk
import com.meizu.flyme.policy.sdk.bean.PolicySdkResultBean
import com.meizu.update.component.preference.ManualUpdatePreference
import com.quadato.datamigration.R
import com.quadato.datamigration.ui.PreferenceDullClickListener
import com.quadato.datamigration.util.MigrationConstants
import com.quadato.datamigration.util.MzLog
import com.quadato.datamigration.util.PolicyNavigator
import com.quadato.datamigration.util.SystemUtils
import flyme.support.v7.app.AlertDialog

class AboutFragment : PreferenceFragment() {

    /**
     * Null when the XML has no "update" preference or it is not a ManualUpdatePreference, since
     * the lookup uses a safe cast; the lifecycle forwarding then does nothing.
     */
    private var manualUpdatePreference: ManualUpdatePreference? = null
    private val tag = AboutFragment::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.migration_pref_about)

        // Each key must exist in migration_pref_about: the result is stored into a non-null
        // Preference, so a missing key throws here.
        val agreementPref: Preference =
            preferenceScreen.findPreference("key_user_agreement")

        agreementPref.onPreferenceClickListener = PreferenceDullClickListener {
            PolicySdk.openPolicyByMethod(activity, true, getString(R.string.migration_agree_user_agreements), "up")
            // Returning false reports the click as not consumed; every listener below does the
            // same.
            false
        }

        val privacyPolicyPref: Preference =
            preferenceScreen.findPreference("key_privacy_policy")
        privacyPolicyPref.onPreferenceClickListener = PreferenceDullClickListener {
            PolicyNavigator.openPrivacyPage(activity, true)
            false
        }

        val childrenPolicyPref: Preference =
            preferenceScreen.findPreference("key_child_policy")
        childrenPolicyPref.onPreferenceClickListener = PreferenceDullClickListener {
            PolicySdk.openPolicyByMethod(activity, true, getString(R.string.migration_data_policy), "pcpi")
            false
        }
        val withdrawPolicyPref: Preference =
            preferenceScreen.findPreference("key_recall_privacy")
        withdrawPolicyPref.onPreferenceClickListener = PreferenceDullClickListener {
            showWithdrawalDialog()
            false
        }

        val openSourcesCodePolicyPref: Preference =
            preferenceScreen.findPreference("key_open_source_code_agreement")
        openSourcesCodePolicyPref.onPreferenceClickListener = PreferenceDullClickListener {
            PolicySdk.openPolicyByMethod(activity, true, getString(R.string.migration_zip_open_source_licenses), "tisl")
            false
        }
        // The listener is attached first, but the preference is then removed from the screen, so
        // it is not shown and cannot be tapped.
        preferenceScreen.removePreference(openSourcesCodePolicyPref)
        manualUpdatePreference = preferenceScreen.findPreference("update") as? ManualUpdatePreference
    }

    private fun logUploadResult(bean: PolicySdkResultBean) {
        MzLog.debugWithTag(tag, "autoUploadRecord =" + bean.code)
    }

    private fun autoUploadRecord(categoryList: Array<String>, userId: String, operationType: String) {
        // The result arrives in a callback and is only logged by its code; nothing here waits for
        // it or checks it.
        PolicySdk.autoUploadRecord(activity, categoryList, userId, operationType) { bean -> logUploadResult(bean) }
    }

    private fun showWithdrawalDialog() {
        try {
            val title = getString(R.string.withdrawal_dialog_title)
            val content = SpannableStringBuilder()
            // Declared before the spans so their click handlers capture it; it is assigned once
            // the withdrawal dialog is created, so a later tap on a link dismisses that dialog.
            var dialog: Dialog? = null

            var paragraph: SpannableString = SpannableString(getString(R.string.withdrawal_dialog_p_1))
            paragraph.setSpan(ForegroundColorSpan(SystemUtils.getColor2(activity, R.color.pp_c_text2)), 0, paragraph.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            content.append(paragraph)

            paragraph = SpannableString(getString(R.string.migration_privacy_agreement_msg_four))
            // Tapping this link opens the privacy page and closes the withdrawal dialog; the paint
            // override draws the link in the click color without an underline.
            paragraph.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    PolicyNavigator.openPrivacyPage(activity, true)
                    (dialog as AlertDialog?)?.dismiss()
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = SystemUtils.getColor2(activity, R.color.s_kyivent_click)
                    ds.isUnderlineText = false
                }
            }, 0, paragraph.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            content.append(paragraph)

            content.append(getString(R.string.withdrawal_dialog_p_2))

            // The same link text appears again after the second paragraph, with identical click
            // handling.
            paragraph = SpannableString(getString(R.string.migration_privacy_agreement_msg_four))
            paragraph.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    PolicyNavigator.openPrivacyPage(activity, true)
                    (dialog as AlertDialog?)?.dismiss()
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = SystemUtils.getColor2(activity, R.color.s_kyivent_click)
                    ds.isUnderlineText = false
                }
            }, 0, paragraph.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            content.append(paragraph)

            content.append(getString(R.string.withdrawal_dialog_p_3))

            // Drops leading and trailing whitespace from the assembled text before it is handed to
            // the dialog.
            val trimmedContent: CharSequence = content.trim()
            dialog = PolicySdk.showWithdrawalDialog(activity, title, trimmedContent, getString(R.string.public_ok), getString(R.string.public_cancel))
            { _: DialogInterface, state: Boolean, userWithdrawPrivacy: Boolean ->
                MzLog.debugWithTag(tag, "$userWithdrawPrivacy $state")
                // Only a confirmed withdrawal acts; the other flag is just logged.
                if (userWithdrawPrivacy) {
                    MigrationConstants.setNotifyPermission(activity, false)
                    autoUploadRecord(arrayOf("pp"), "", "3")
                    activity.finish()
                }
            }
            // Shown only when the returned dialog exists and is not already showing; a null dialog
            // yields null, which is not false, so nothing happens.
            if (dialog?.isShowing == false) {
                (dialog as AlertDialog?)?.show()
            }
        } catch (e: Exception) {
            // Any failure while building or showing the dialog is printed and swallowed, so the
            // preference click still returns normally.
            e.printStackTrace()
        }
    }


    override fun onStart() {
        super.onStart()
        // Forwarded with the host activity so the update preference follows the fragment's visible
        // lifecycle; onStop mirrors this before the superclass call.
        manualUpdatePreference?.onStart(activity)

    }

    override fun onStop() {
        manualUpdatePreference?.onStop()
        super.onStop()
    }
}
