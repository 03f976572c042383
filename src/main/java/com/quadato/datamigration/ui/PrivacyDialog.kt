/*
 * Shows a full-screen privacy consent dialog: onCreate inflates its layout, stops outside taps
 * from closing it, wires the two buttons to callbacks set by the caller and fills the body text
 * with a tappable privacy link. Callbacks are read at click time, so they can be set before or
 * after the dialog is shown. The dialog never dismisses itself; callers decide what each button
 * does.
 */
package com.quadato.datamigration.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.meizu.common.widget.MzButton
import com.quadato.datamigration.R
import com.quadato.datamigration.util.PolicyNavigator
import com.quadato.datamigration.util.SystemUtils

class PrivacyDialog(activity: Activity) : FullScreenDialog(activity) {

    /**
     * Both callbacks are optional; a button whose callback was never set does nothing when tapped.
     */
    private var positiveCallback: (() -> Unit)? = null
    private var negativeCallback: (() -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Outside taps cannot close the dialog, so the user has to pick a button; this call does
        // not affect the back key.
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.migration_dialog_privacy)

        // Every caller sets the negative callback to consent and the positive one to leave, so
        // "agree" runs the negative callback and "exit" the positive one.
        findViewById<MzButton>(R.id.btn_agree)!!.setOnClickListener {
            negativeCallback?.invoke()
        }
        findViewById<MzButton>(R.id.exit_application)!!.setOnClickListener {
            positiveCallback?.invoke()
        }
        // The body text has three parts: gray lead text, the clickable privacy link, and gray
        // trailing text.
        var privacyAgreement = SpannableStringBuilder()
        var frontInfo = SpannableString(context.getString(R.string.migration_privacy_agreement_msg_three))
        frontInfo.setSpan(ForegroundColorSpan(SystemUtils.getColor2(getActivity(), R.color.pp_c_text2)), 0, frontInfo.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyAgreement.append(frontInfo)

        var infoGovernment = SpannableString(context.getString(R.string.migration_privacy_agreement_msg_four))
        infoGovernment.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens the privacy page but leaves this dialog open, unlike the links in the
                // withdrawal dialog.
                PolicyNavigator.openPrivacyPage(context, true)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = SystemUtils.getColor2(getActivity(), R.color.s_kyivent_click)
                ds.isUnderlineText = false
            }
        }, 0, infoGovernment.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyAgreement.append(infoGovernment)

        var backInfo = SpannableString(context.getString(R.string.migration_privacy_agreement_msg_five))
        backInfo.setSpan(ForegroundColorSpan(SystemUtils.getColor2(getActivity(), R.color.pp_c_text2)), 0, backInfo.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyAgreement.append(backInfo)

        val privacyToastTv = findViewById<TextView>(R.id.content_text)!!
        privacyToastTv.text = privacyAgreement
        // LinkMovementMethod routes taps to the ClickableSpan; the transparent highlight hides the
        // tap selection color.
        privacyToastTv.movementMethod = LinkMovementMethod.getInstance()
        privacyToastTv.setHighlightColor(Color.TRANSPARENT)

    }

    fun setNegativeCallback(c: () -> Unit) {
        negativeCallback = c
    }

    fun setPositiveCallback(b: () -> Unit) {
        positiveCallback = b
    }
}
