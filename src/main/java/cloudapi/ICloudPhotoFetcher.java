package cloudapi;

import app.cloud.sync.CplQuery;
import app.cloud.sync.PhotoRecord;
import app.cloud.sync.RecordsParser;
import app.icloud.contacts.BaseResult;
import app.icloud.contacts.ItemsResult;

import com.google.gson.Gson;
import com.quadato.datamigration.util.MzLog;

import java.io.IOException;
import java.util.List;

/**
 * Lists the account's photos: pages through the asset query (CplQuery, 60 records a page) and
 * reads each reply with RecordsParser.
 */
public class ICloudPhotoFetcher {

    private static final String TAG = "ICloudPhotoFetcher";

    /** CplQuery's page size; a shorter page is the last one. */
    private static final int PAGE_SIZE = 60;

    private final ICloudClient client;

    public ICloudPhotoFetcher(ICloudClient client) {
        this.client = client;
    }

    /**
     * An ItemsResult with every photo record; not successful when a page cannot be had or read
     * (the records read before stay in it).
     */
    public BaseResult fetchPhotos() {
        ItemsResult result = new ItemsResult();
        CplQuery query = new CplQuery();
        RecordsParser parser = new RecordsParser();
        Gson gson = new Gson();
        int rank = 0;
        while (true) {
            query.setStartRank(rank);
            String body = client.post("photos/records/query", gson.toJson(query));
            if (body == null) {
                result.mSuccess = false;
                break;
            }
            parser.setJson(body);
            List<PhotoRecord> page;
            try {
                page = parser.parse();
            } catch (IOException | RuntimeException e) {
                MzLog.errorWithException(TAG, "fetchPhotos bad reply", e);
                result.mSuccess = false;
                break;
            }
            result.addItems(page);
            if (page.size() < PAGE_SIZE) {
                break;
            }
            rank += page.size();
        }
        MzLog.debugWithTag(TAG, "fetchPhotos " + result);
        return result;
    }
}
