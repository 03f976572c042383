package backup.settings;

import android.content.Context;
import android.os.Handler;

import com.quadato.datamigration.data.ActionBase;

import java.lang.ref.WeakReference;

public abstract class BaseSettingsAction extends ActionBase {
    protected TransferListener listener = null;
    protected String backupFilePath = null;

    public BaseSettingsAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
    }

    @Override
    public void stopAction() {
        // left for instance to override
    }

    protected boolean isAppInstalled() {
        return true;
    }

    /**
     * Called by SystemSettingsAction right after it creates the sub-action; a false result drops
     * the sub-action. Sub-actions that need a system service (the VPN keystore) get it here.
     */
    protected boolean init() {
        return true;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    protected void postNotification(String source, String target, int type) {
        listener.transferFile(source, target, type, true);
    }

    @Override
    protected void postNotification(String source, String target, int type, boolean status) {
        listener.transferFile(source, target, type, status);
    }

    public interface TransferListener {
        void notifyFinished(int type, boolean status);

        void transferFile(String source, String target, int type, boolean status);
    }
}
