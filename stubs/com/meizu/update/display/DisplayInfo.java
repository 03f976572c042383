/*
 * Stand-in for com.meizu.update.display.DisplayInfo of the Meizu update SDK (vendor library that
 * no registry serves).
 */
package com.meizu.update.display;

/**
 * Texts of an update prompt and the listener told which button the user chose.
 */
public class DisplayInfo {

    final String title;
    final String subtitle;
    final String message;
    final String positiveText;
    final String negativeText;
    final String neutralText;
    final SelectedListener listener;

    public DisplayInfo(String title, String subtitle, String message, String positiveText,
                       String negativeText, String neutralText, SelectedListener listener) {
        this.title = title;
        this.subtitle = subtitle;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.neutralText = neutralText;
        this.listener = listener;
    }

    /**
     * Told how the prompt was left.
     */
    public interface SelectedListener {
        void onSelected(SelectedCode code);

        /**
         * The button chosen, or CANCELED when the prompt was dismissed.
         */
        enum SelectedCode {
            POSITIVE,
            NEGATIVE,
            CANCELED
        }
    }
}
