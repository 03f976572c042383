/*
 * Eleven named int constants in a class other code cannot instantiate; as static final ints set
 * from literals they are compile-time constants, copied into each caller when it is compiled, so a
 * changed value needs callers rebuilt.
 */
package com.meizu.common.res;

public final class R$string
{

    private R$string()
    {
    }

    public static final int alwaysUse = 0x7f110072;
    public static final int date_time_set = 0x7f1100b9;
    public static final int mz_date_time_day = 0x7f110292;
    public static final int mz_date_time_hour = 0x7f110293;
    public static final int mz_date_time_min = 0x7f110294;
    public static final int mz_date_time_month = 0x7f110295;
    public static final int mz_date_time_sec = 0x7f110296;
    public static final int mz_date_time_year = 0x7f110297;
    public static final int mz_network_unavailable_hint = 0x7f110298;
    public static final int mz_wif_setting_dialog_message = 0x7f1102d6;
    public static final int mz_wif_setting_dialog_set = 0x7f1102d7;
}
