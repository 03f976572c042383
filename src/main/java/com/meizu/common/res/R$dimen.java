/*
 * Six named int constants in a holder class whose private constructor stops other classes creating
 * instances; callers read them statically by name.
 */
package com.meizu.common.res;

public final class R$dimen
{

    private R$dimen()
    {
    }

    public static final int mz_alert_dialog_max_height = 0x7f0704b8;
    public static final int mz_card_list_item_padding_left = 0x7f0704ef;
    public static final int mz_card_list_item_padding_right = 0x7f0704f0;
    public static final int mz_group_list_footer_height = 0x7f07050d;
    public static final int mz_list_item_padding_left = 0x7f0705e3;
    public static final int mz_list_item_padding_right = 0x7f0705e4;
}
