/*
 * Backs up the device's calendar events to an iCalendar file and restores events from that file
 * into a local calendar. For backup, prepare() queries the Events provider and writeCalendarFile()
 * writes each row, with its reminders and attendees, to Calendar/calendar.vcs under the record
 * folder, then records the count and a log entry. For restore, execute() unpacks the zipped
 * Calendar folder when the base folder is absent, parses the file into CalendarEventModel objects
 * and saves each one through CalendarEventMapper into the first calendar account found.
 * backupStep() and recoverStep() report the totals for each direction, and every path shares the
 * inherited stopped flag and the stepIndex and subStepIndex counters.
 */
package com.quadato.datamigration.backup.model.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.Time;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.SimUtils;
import com.quadato.datamigration.backup.utils.ZipUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Version;

public class CalendarBackup extends ActionBase {

  // Let the iCalendar parser accept loosely formatted input.
  static {
    // Runs once when the class loads, so the setting holds for every later VCalendarParser call in
    // the process.
    net.fortuna.ical4j.util.CompatibilityHints.setHintEnabled("ical4j.parsing.relaxed", true);
    // Time zones come from the definitions inside ical4j; without this each zone lookup also
    // tried to fetch updates from tzurl.org.
    System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false");
  }

  public CalendarBackup(Context context, RecordItem backupItem,
                        ItemInfo bakInfo, ItemContentViewData callback) {
    super(context, backupItem, bakInfo, callback);
  }

  /**
   * The file lands at <record dir>/Calendar/calendar.vcs, which is the folder execute() and
   * recoverStep() read as the base file directory.
   */
  @Override
  public void prepare() throws BackupException {
    backupCalendar(context, recordItem.getRecordDir());
  }

  /**
   * Ignores the flag, since completion is signalled only through the step counters and
   * notifyProgress().
   */
  @Override
  public void setFinished(boolean finished) {
  }

  @Override
  public void execute() throws BackupException {
    // A zipped record's Calendar folder is unpacked first (the restore read only a folder that
    // was never there).
    if (!new File(itemInfo.getBaseFileDir()).exists()) {
      ZipUtils.extractRecordFolder(recordItem, "Calendar");
    }
    // restoreCalendar expects calendar.vcs directly inside this directory and throws
    // BackupException when it is missing.
    restoreCalendar(itemInfo.getBaseFileDir());
  }

  /**
   * Called once per restored event, so a calendar created here on the first call is found by later
   * calls. If the lookup returns null, a local system calendar is inserted and the lookup repeats.
   * The first listed account is used, and an empty list falls back to the default account.
   */
  private CalendarUtils.CalendarAccount getCalendarAccount() {
    CalendarUtils.CalendarAccount calAccount;
    ArrayList<CalendarUtils.CalendarAccount> calAccounts = CalendarUtils.getCalendarAccounts(context);
    if (calAccounts == null) {
      SystemCalendarHelper.createSystemCalendar(context);
      calAccounts = CalendarUtils.getCalendarAccounts(context);
    }
    // Still null when the calendar could not be created: no account, so the event is skipped
    // (isEmpty() on null threw).
    if (calAccounts == null) {
      return null;
    }
    if (!calAccounts.isEmpty()) {
      calAccount = calAccounts.get(0);
      AppLog.logDebug(">>>>calAccount = " + calAccount.getAccountName());
    } else {
      calAccount = CalendarUtils.getDefaultCalendarAccount(context,
              context.getContentResolver());

    }
    return calAccount;
  }

  private void restoreCalendar(String backupDir) throws BackupException {
    AppLog.logDebug(">>>>>>restore calendar folder = " + backupDir);
    // For example, a base folder ".../Calendar" gives ".../Calendar/calendar.vcs".
    String calendarPath = backupDir + File.separator + "calendar.vcs";
    File calenderFile = new File(calendarPath);
    if (!calenderFile.exists()) {
      // A missing file is the only failure here that throws; parse and read errors below are only
      // logged and restore nothing.
      throw new BackupException(this);
    }
    FileInputStream in = null;
    try {
      in = new FileInputStream(calenderFile);
      ArrayList<CalendarEventModel> models = VCalendarParser.parseEvents(in);
      AppLog.logDebug("models size = " + models.size());
      // Gives this thread a Looper before the provider and mapper are built. Shop demo mode skips
      // it.
      // Only a thread without a Looper gets one: a second restore on the same thread (the demo
      // service's) made Looper.prepare() throw.
      if (!SimUtils.isShopDemo && Looper.myLooper() == null) {
        Looper.prepare();
      }
      CalendarProvider calendarProvider = new CalendarProvider(context);
      CalendarEventMapper eventMapper = new CalendarEventMapper(calendarProvider);
      // An event with no account is skipped without advancing subStepIndex, so it counts as not
      // restored.
      for (CalendarEventModel calendarEventModel : models) {
        CalendarUtils.CalendarAccount calendarAccount = getCalendarAccount();
        if (calendarAccount == null) {
          continue;
        }
        calendarEventModel.mCalendarId = calendarAccount.id;
        calendarEventModel.mOwnerAccount = calendarAccount.ownerAccount;
        eventMapper.saveEvent(calendarEventModel);
        // The counter advances before the stop check, so the event saved just before a stop is
        // counted but gets no progress notification.
        subStepIndex++;
        if (stopped) {
          break;
        }
        notifyProgress();
      }
      // Counts parsed events that were not saved. For example, 10 parsed events with 3 skipped
      // give 10 - 7 = 3, and a stop after 4 saves gives 6.
      stepIndex = models.size() - subStepIndex;
    } catch (ParserException | IOException e) {
      AppLog.logDebug("restore 1 -> " + e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException closeError) {
          AppLog.logDebug("restore 2 -> " + closeError);
        }
      }
    }
  }

  @Override
  public int backupStep() throws BackupException {
    // Returns the number of rows that backupCalendar would read. It returns 0 when the cursor is
    // null or when any exception occurs, including a SecurityException for a missing calendar
    // permission, because count is still 0 at that point.
    Cursor cursor = null;
    int count = 0;
    try {
      cursor = queryCalendarEvents(context);
      if (cursor == null) return 0;
      else count = cursor.getCount();
    } catch (Exception e) {
      AppLog.logDebug("getBackupCount -> " + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return count;
  }

  @Override
  public int recoverStep() throws BackupException {
    // Starts empty so a missing or unparsable file yields a count of 0 rather than an exception.
    // A zipped record's Calendar folder is unpacked first, or there is nothing to count.
    ZipUtils.extractRecordFolder(recordItem, "Calendar");
    ArrayList<CalendarEventModel> models = new ArrayList<>();
    FileInputStream in = null;
    try {
      in = new FileInputStream(new File(itemInfo.getBaseFileDir()
              + File.separator + "calendar.vcs"));
      // On a parse or read failure the empty list stays in place, so the count is 0.
      models = VCalendarParser.parseEvents(in);
    } catch (IOException | ParserException e) {
      AppLog.logDebug("getRecoverCount 1 -> " + e);
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException closeError) {
        AppLog.logDebug("getRecoverCount 2 -> " + closeError);
      }
    }
    return models.size();
  }

  private void backupCalendar(Context context, String backupDir) throws BackupException {
    AppLog.logDebug(">>>>>>>backupDir = " + backupDir);
    // Ownership of the cursor passes to writeCalendarFile, which closes it on every path.
    Cursor calendarCursor = queryCalendarEvents(context);
    writeCalendarFile(this.context, calendarCursor, backupDir);
  }

  /**
   * May return null, and throws SecurityException without calendar read permission.
   */
  private Cursor queryCalendarEvents(Context context) throws SecurityException {
    ContentResolver resolver = context.getContentResolver();
    // Keeps events that are not deleted, are not modified instances of a recurring event, and
    // belong to calendars with an access level of at least 500.
    String whereClause = CalendarContract.Events.DELETED + "=0 AND "
            + CalendarContract.Events.ORIGINAL_ID + " IS NULL AND "
            + CalendarContract.Events.ORIGINAL_SYNC_ID + " IS NULL AND "
            + CalendarContract.Events.CALENDAR_ACCESS_LEVEL + ">=500";
    // Orders rows by start time, then by end time, so the file lists events chronologically.
    String orderBy = CalendarContract.Events.DTSTART + " " + "ASC," +
            CalendarContract.Events.DTEND + " " + "ASC";
    Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI,
            CalendarEventMapper.EVENT_COLUMNS, whereClause, null, orderBy);
    return cursor;
  }

  /**
   * The file is built as a header, one VTIMEZONE block, one VEVENT per row, and a footer. A stop
   * still writes the footer, but it returns before the count and log are stored.
   */
  public void writeCalendarFile(Context context,
                                Cursor cursor, String backupFolderRoot)
          throws BackupException, SecurityException {
    int calendarId;
    Writer writer = null;
    String desFolder = backupFolderRoot + File.separator + "Calendar";
    String backupsPath = desFolder + File.separator + "calendar.vcs";
    // With no rows, no folder or file is created and the item count and log are left untouched.
    if (cursor == null
            || cursor.getCount() == 0) {
      if (cursor != null) {
        cursor.close();
      }
      return;
    }
    int count = 0;
    boolean writeFailed = false;
    try {
      ensureDirectory(desFolder);
      FileOutputStream fStream = null;
      try {
        fStream = new FileOutputStream(backupsPath);
      } catch (FileNotFoundException e) {
        AppLog.logErrorWithException("FileNotFoundException thrown", e);
        throw e;
      }
      writer = new BufferedWriter(new OutputStreamWriter(fStream));
      writer.write("BEGIN");
      writer.write(':');
      writer.write("VCALENDAR");
      writer.write("\r\n");
      // ical4j's toString() output for properties and components already ends each line with CRLF,
      // so these pieces are concatenated with no separators.
      writer.write(VCalendarWriter.PROD_ID.toString());
      writer.write(Version.VERSION_2_0.toString());
      writer.write(CalScale.GREGORIAN.toString());
      writer.write(Method.PUBLISH.toString());

      // Only the device's current zone is embedded, and it is written once before any event.
      VTimeZone tz = TimeZoneRegistryFactory.getInstance().createRegistry()
              .getTimeZone(Time.getCurrentTimezone()).getVTimeZone();
      writer.write(tz.toString());
      ContentResolver cResolver = context.getContentResolver();
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        // Breaking here skips straight to the footer, so a stopped file stays a closed VCALENDAR
        // holding the events written so far.
        if (stopped) {
          break;
        }
        // Counts rows read, before buildEvent can reject a row.
        count++;
        CalendarEventModel model = new CalendarEventModel();
        CalendarEventMapper.readEventFromCursor(this.context, model, cursor);
        // Reminders are queried only for events flagged with an alarm. On a query failure the
        // event is still written without reminders and stepIndex records the failure.
        if (model.mHasAlarm) {
          String[] RParameter = {String.valueOf(model.mId)};
          Cursor alarmCursor = null;
          try {
            alarmCursor = cResolver.query(CalendarContract.Reminders.CONTENT_URI,
                    CalendarEventMapper.REMINDER_COLUMNS, "event_id=?", RParameter, null);
            if (alarmCursor != null && alarmCursor.moveToFirst()) {
              CalendarEventMapper.readRemindersFromCursor(model, alarmCursor);
            }
          } catch (Exception e) {
            AppLog.logDebug("backupCalendar 1 -> " + e);
            stepIndex++;
          } finally {
            if (alarmCursor != null) alarmCursor.close();
          }
        }
        // Attendees are queried for every event, but only rows with an email address are kept,
        // sorted by name and then by email.
        String[] RPara = {String.valueOf(model.mId)};
        Cursor attendeesCursor = null;
        try {
          attendeesCursor = cResolver.query(CalendarContract.Attendees.CONTENT_URI,
                  CalendarEventMapper.ATTENDEE_COLUMNS,
                  "event_id=? AND attendeeEmail IS NOT NULL",
                  RPara, "attendeeName ASC, attendeeEmail ASC");
          if (attendeesCursor != null && attendeesCursor.moveToFirst()) {
            CalendarEventMapper.readAttendeesFromCursor(model, attendeesCursor);
            // The flag is set only when the cursor has rows; otherwise the model keeps its
            // default.
            model.mHasAttendeeData = !model.mAttendeesList.isEmpty();
          }
        } catch (Exception e) {
          AppLog.logDebug("backupCalendar 2 -> " + e);
          stepIndex++;
        } finally {
          if (attendeesCursor != null) attendeesCursor.close();
        }
        VEvent event = VCalendarWriter.buildEvent(model);
        // A rejected event is not written and does not advance subStepIndex. For example, 12 rows
        // with one rejection give count 12 and subStepIndex 11.
        if (event != null) {
          writer.write(event.toString());
          subStepIndex++;
          notifyProgress();
        }
        cursor.moveToNext();
      }
      writer.write("END");
      writer.write(':');
      writer.write("VCALENDAR");
      writer.write("\r\n");
    } catch (IOException e) {
      AppLog.logDebug("backupCalendar 3 -> " + e);
      writeFailed = true;
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          AppLog.logErrorWithException("IOException is thrown during close(). Ignored. ", e);
        }
      }
      // The input cursor is closed here on every path after the empty check, including write
      // errors and stops.
      cursor.close();
      // A stopped backup records nothing and ends quietly.
      if (stopped) {
        return;
      }
      if (writeFailed) {
        throw new BackupException(this);
      }
      // Not reached after a write error. The count and log reflect rows read, including rows
      // that were not written.
      itemInfo.setCount(count);
      // The count passed to the log is taken directly from the row count.
      calendarId = count;
      String logPath = desFolder + "/backup.xml";
      writeLogEntry(logPath, calendarId, "Calendar");
    }
  }
}
