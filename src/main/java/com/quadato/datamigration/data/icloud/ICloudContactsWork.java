/*
 * Background worker that rebuilds contacts from a contact text and an index-pair JSON kept in
 * shared preferences, writes them as one vCard file in the external cache, and imports that file
 * into the device's contacts. createWork loads entries with loadContactIndex, turns them into
 * vCard text with buildVCardText, writes it with writeVCardFile and passes the file to
 * restoreFromFile, which wires a committer through restoreContacts and parses entry by entry.
 * restoredCount is shared between the committer callback and createWork, and the result is success
 * only when it equals the number of loaded entries. The service binding made in the constructor is
 * released on each exit path of createWork.
 */
package com.quadato.datamigration.data.icloud;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.quadato.datamigration.data.contact.VCard21Importer;
import com.quadato.datamigration.data.contact.VCard40Importer;
import com.quadato.datamigration.data.contact.VCardComposer;
import com.quadato.datamigration.data.contact.VCardEntry;
import com.quadato.datamigration.data.contact.VCardImporter;
import com.quadato.datamigration.util.MzLog;

import app.icloud.contacts.ContactEntry;
import app.icloud.contacts.PhoneNumber;
import app.icloud.json.JsonTypes;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;

import vcard.BaseVCardImporter;
import vcard.VCardEntryCommitter;
import vcard.VCardEntryConstructor;

public class ICloudContactsWork extends RxWorker {
    private final Context context;
    private ServiceConnection serviceConnection;
    private ICloudService cloudService;
    /**
     * Written by the connection callbacks as well as by bind and unbind, so it is volatile to make
     * each write visible across threads.
     */
    private volatile boolean isBound;
    /**
     * Number of entries committed during the current parse; reset before each parse and compared
     * with the loaded entry count in createWork.
     */
    private int restoredCount;
    private String cacheFilePath;

    // vCard type flags handed to the composer and the entry constructor
    private int vcardType = -1073741823;
    /**
     * Created lazily in restoreFromFile and replaced by a version-specific importer when parsing
     * reports a version mismatch; the replacement stays in the field for the retry.
     */
    private BaseVCardImporter vcardParser = null;

    public ICloudContactsWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        isBound = false;
        this.context = context;
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MzLog.debugWithTag("ICloudContactsWork", "onServiceConnected");
                ICloudService.LocalBinder binder = (ICloudService.LocalBinder) iBinder;
                cloudService = binder.getService();
                isBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                MzLog.debugWithTag("ICloudContactsWork", "onServiceDisconnected");
                isBound = false;
                cloudService = null;
            }
        };

        // Fixed file name, so every run reuses the same cache file, which writeVCardFile deletes
        // before writing.
        cacheFilePath = context.getExternalCacheDir() + File.separator + "icloud_contact_vcard_cache.vcf";
        restoredCount = 0;
        // The binding starts here and is undone in createWork() via unbindCloudService().
        bindCloudService();
    }

    /**
     * Records bindService's return value in isBound straight away, so unbindCloudService unbinds
     * even if onServiceConnected has not run yet; a false return leaves it unbound and only logs.
     */
    private synchronized void bindCloudService() {
        MzLog.debugWithTag("ICloudContactsWork", " doBindGattService mShouldUnbind " + isBound);
        if (!isBound) {
            final Intent bindIntent = new Intent(context, ICloudService.class);
            final boolean result = context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBound = result;
            if (!result) {
                MzLog.errorMessage("ICloudContactsWork", "Error: The requested service doesn't "
                        + "exist, or this client isn't allowed access to it.");
            }
        }
    }

    /**
     * Does nothing while isBound is false, so createWork can call it on every exit path without
     * unbinding twice.
     */
    private synchronized void unbindCloudService() {
        MzLog.debugWithTag("ICloudContactsWork", " doUnbindGattService mShouldUnbind " + isBound);
        if (isBound) {
            context.unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * RxWorker subscribes createWork's Single on this scheduler, so vCard building, file writing
     * and parsing run on the io thread pool.
     */
    @Override
    protected Scheduler getBackgroundScheduler() {
        return Schedulers.io();
    }

    /**
     * Adds a VCardEntryConstructor for the given type flags and a device-only account to the
     * parser's interpreter chain, with a committer that writes each built entry through the
     * content resolver. It must run before parseNext is called, or parsed entries never reach the
     * committer.
     */
    private void restoreContacts(BaseVCardImporter parser, int type) {
        VCardEntryConstructor importer = new VCardEntryConstructor(
                type, new Account("DeviceOnly", "DeviceOnly"));
        VCardEntryCommitter listener = new VCardEntryCommitter(context.getContentResolver()) {
            @Override
            public void onEntryCreated(VCardEntry vcardEntry) {
                MzLog.debugSimpleWithTag("ICloudContactsWork",
                        ">>>>>>>vcardEntry = " + vcardEntry);
                // When isStopped() is true the entry is neither committed nor counted.
                if (ICloudContactsWork.this.isStopped()) {
                    return;
                }
                // The entry is committed before it is counted, so restoredCount only grows for
                // entries handed to the committer; each progress report carries the running total,
                // e.g. 3 after the third entry.
                super.onEntryCreated(vcardEntry);

                restoredCount++;
                Data progress = new Data.Builder()
                        .putInt("key_contact_item_count", restoredCount).build();
                ICloudContactsWork.this.setProgressAsync(progress);
            }

        };
        importer.addEntryHandler(listener);
        parser.getParser().addInterpreter(importer);
    }

    private void restoreFromFile(Context context, String tempFileName)
            throws Exception {
        Uri contentUri = Uri.parse("file://" + tempFileName);
        MzLog.debugWithTag("ICloudContactsWork", ">>>>>>uri = " + contentUri);
        InputStream is = null;
        if (contentUri != null) {
            try {
                is = context.getContentResolver().openInputStream(contentUri);
                if (vcardParser == null) {
                    vcardParser = new VCardImporter(tempFileName);
                }
                restoreContacts(vcardParser, vcardType);
                MzLog.debugWithTag("ICloudContactsWork", "restore total : " + vcardParser.getTotalCount());
                // Reset here so a retry after a version mismatch counts from zero instead of
                // adding to what the failed pass counted.
                restoredCount = 0;
                // Stops at end of input or as soon as isStopped() is true.
                while (vcardParser.parseNext(is) && !isStopped()) {
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                MzLog.errorMessage("ICloudContactsWork", ">>>file not found!!!");
            } catch (IOException e) {
                e.printStackTrace();
                MzLog.errorMessage("ICloudContactsWork", ">>>>has IO exception!!!");
            } catch (Exception e) {
                if (e.toString().contains("version")) {
                    // Retry with the importer matching the version named in the parse error
                    String vCardVer = e.toString().split(":")[2];
                    String version = vCardVer.substring(1,
                            vCardVer.indexOf("!") - 1);
                    if ("2.1".equals(version)) {
                        vcardParser = new VCard21Importer(tempFileName);
                        vcardType = -1073741824;
                        // The recursive call opens its own stream; the stream opened by this call
                        // is still closed by the finally block below.
                        restoreFromFile(context, tempFileName);
                    } else if ("4.0".equals(version)) {
                        vcardParser = new VCard40Importer(tempFileName);
                        vcardType = -1073741822;
                        restoreFromFile(context, tempFileName);
                    }
                } else {
                    MzLog.errorWithException("ICloudContactsWork", "throw : ", e);
                    throw e;
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Emits exactly one Result: failure when no entries load or the written file is missing or
     * empty, otherwise success only if restoredCount equals the loaded entry count, e.g. 10 loaded
     * and 9 committed gives failure. Exceptions from restoreFromFile are only printed, so they
     * show up solely through that count.
     */
    @Override
    public Single<Result> createWork() {

        return Single.create(new SingleOnSubscribe<Result>() {
            @Override
            public void subscribe(SingleEmitter<Result> emitter) throws Exception {
                restoredCount = 0;
                List<ContactEntry> contactEntries = loadContactIndex();
                if (contactEntries == null) {
                    MzLog.debugWithTag("ICloudContactsWork",
                            "contactEntries = null ");
                    unbindCloudService();
                    emitter.onSuccess(Result
                            .failure());
                    return;
                }
                String vcardStr = buildVCardText(contactEntries);
                File tempFile = writeVCardFile(vcardStr);
                try {
                    // Covers a null from writeVCardFile as well as a file deleted after a failed
                    // write, whose length() then reads 0.
                    if (tempFile == null || tempFile.length() <= 0) {
                        unbindCloudService();
                        emitter.onSuccess(Result
                                .failure());
                        return;
                    }

                    restoreFromFile(context, tempFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                unbindCloudService();

                emitter.onSuccess(
                        restoredCount == contactEntries.size() ?
                                Result.success()
                                : Result.failure()
                );
            }
        });
    }

    /**
     * Returns null when either stored string is empty, when the index-pair JSON fails to parse, or
     * when it parses to an empty list; otherwise parseContacts splits the contact text using those
     * pairs.
     */
    private List<ContactEntry> loadContactIndex() {
        List<ContactEntry> contactEntries = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences("icloud_contact_file", Context.MODE_PRIVATE);
        String realContactText = sharedPreferences.getString("icloud_contact_key", "");
        String indexPairsJson = sharedPreferences.getString("icloud_contact_key_index_pair", "");

        MzLog.debugWithTag("ICloudContactsWork", " realContactText = " + realContactText);
        if (!TextUtils.isEmpty(realContactText) && !TextUtils.isEmpty(indexPairsJson)) {
            Gson gson = new Gson();
            List indexPairs = null;
            try {
                indexPairs = (List) gson.fromJson(indexPairsJson, JsonTypes.indexPairListType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (indexPairs != null && indexPairs.size() > 0) {
                MzLog.debugWithTag("ICloudContactsWork", " indexPairs = " + indexPairs.size());
                contactEntries = ContactEntry.parseContacts(realContactText, indexPairs);
            }
        }
        return contactEntries;
    }

    /**
     * Composes one vCard per entry with a fresh composer using the current vcardType and UTF-8,
     * and concatenates them into one string. Entries with a null name or a null phone list are
     * skipped and produce no card, so they cannot be restored; an entry with an empty phone list
     * still yields a name-only card.
     */
    private String buildVCardText(List<ContactEntry> contactEntries) {
        StringBuilder vCardStrBuilder = new StringBuilder();
        if (contactEntries != null && contactEntries.size() > 0) {
            for (ContactEntry contactEntry : contactEntries) {
                VCardComposer vCardComposer = new VCardComposer(vcardType, Charsets.UTF_8.toString());
                if (contactEntry.getName() == null || contactEntry.getPhones() == null) {
                    continue;
                }
                List<ContentValues> list = new ArrayList<ContentValues>();
                ContentValues values = new ContentValues();
                // For names data1 holds the display name; for phones below, data1 is the number
                // and data3 the label.
                values.put("data1", contactEntry.getName());
                list.add(values);
                vCardComposer.appendNameProperties(list);

                List<PhoneNumber> phoneNumberList = contactEntry.getPhones();
                List<ContentValues> phoneNumbers = new ArrayList<ContentValues>();
                if (phoneNumberList.size() > 0) {
                    for (PhoneNumber phoneNumber : phoneNumberList) {
                        ContentValues phoneValues = new ContentValues();
                        phoneValues.put("data1", phoneNumber.number);
                        phoneValues.put("data3", phoneNumber.label);
                        phoneNumbers.add(phoneValues);
                    }
                    if (phoneNumbers.size() > 0) {
                        vCardComposer.appendPhones(phoneNumbers, null);
                    }
                }

                vCardStrBuilder.append(vCardComposer.toString());
            }
        }
        return vCardStrBuilder.toString();
    }

    /**
     * Returns null for empty text; otherwise deletes any old cache file and writes the text as
     * UTF-8 through Okio. After an IOException the file is deleted but the File object is still
     * returned, so callers must check its length.
     */
    private File writeVCardFile(String vCardStr) {
        if (TextUtils.isEmpty(vCardStr)) {
            MzLog.debugWithTag("ICloudContactsWork", "vcardStr = null ");
            return null;
        }
        MzLog.debugWithTag("ICloudContactsWork", "vcardStr = " + vCardStr);
        File vCardFile = new File(cacheFilePath);
        if (vCardFile.exists()) {
            vCardFile.delete();
        }
        BufferedSink bufferedSink = null;
        boolean success = true;
        try {
            vCardFile.createNewFile();

            bufferedSink = Okio.buffer(Okio.sink(vCardFile));
            bufferedSink.writeUtf8(vCardStr);
            bufferedSink.flush();
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (bufferedSink != null) {
                try {
                    bufferedSink.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            vCardFile.delete();
        }
        return vCardFile;
    }
}
