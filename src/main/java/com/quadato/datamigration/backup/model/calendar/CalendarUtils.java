package com.quadato.datamigration.backup.model.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.quadato.datamigration.util.MzLog;

import java.util.ArrayList;

/**
 * Finds the calendars restored events can be written to.
 */
public class CalendarUtils {

    private static final String TAG = "CalendarUtils";

    private static final String[] CALENDAR_COLUMNS = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
    };

    /**
     * A calendar that events can be saved to.
     */
    public static class CalendarAccount {
        public long id;
        public String ownerAccount;
        String accountName;
        String accountType;
        int accessLevel;

        public String getAccountName() {
            return accountName;
        }

        @Override
        public String toString() {
            return "CalendarAccount [id=" + id + ", accountName=" + accountName + ", ownerAccount="
                    + ownerAccount + "]";
        }
    }

    /**
     * Every calendar, in provider order, or null when the provider has none (or cannot be read).
     */
    private static ArrayList<CalendarAccount> queryCalendars(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_COLUMNS,
                    null, null, CalendarContract.Calendars._ID + " ASC");
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            ArrayList<CalendarAccount> accounts = new ArrayList<>();
            while (cursor.moveToNext()) {
                CalendarAccount account = new CalendarAccount();
                account.id = cursor.getLong(0);
                account.accountName = cursor.getString(1);
                account.accountType = cursor.getString(2);
                account.ownerAccount = cursor.getString(3);
                account.accessLevel = cursor.getInt(4);
                accounts.add(account);
            }
            return accounts;
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "queryCalendars", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The calendars the user may write events to (contributor access or above), or null when the
     * device has no calendar at all. The list is empty when calendars exist but none is writable.
     */
    public static ArrayList<CalendarAccount> getCalendarAccounts(Context context) {
        ArrayList<CalendarAccount> all = queryCalendars(context.getContentResolver());
        if (all == null) {
            return null;
        }
        ArrayList<CalendarAccount> writable = new ArrayList<>();
        for (CalendarAccount account : all) {
            if (account.accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                writable.add(account);
            }
        }
        return writable;
    }

    /**
     * The first calendar whatever its access level, or null when there is none.
     */
    public static CalendarAccount getDefaultCalendarAccount(Context context, ContentResolver resolver) {
        ArrayList<CalendarAccount> all = queryCalendars(resolver);
        if (all == null || all.isEmpty()) {
            return null;
        }
        return all.get(0);
    }
}
