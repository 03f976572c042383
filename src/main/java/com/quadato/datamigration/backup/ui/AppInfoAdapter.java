/*
 * Binds a list of AppInfo entries to rows that show an icon, a name and a formatted size, and in
 * mode 1 also a check icon and an extra-size line. onBindViewHolder picks one of three icon routes
 * for each item. An entry with no ApplicationInfo gets a saved PNG through Picasso. An entry with
 * an empty label gets its installed icon through IconLoadTask. Any other entry gets the result of
 * parsing its label with MzBackupDataManager, through InfoLoadTask and appDrawableCache. Rows are
 * recycled while tasks run, so each task checks on completion that its view still belongs to its
 * item: IconLoadTask through the AsyncDrawable background, InfoLoadTask through the view tag.
 */
package com.quadato.datamigration.backup.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.BitmapUtils;
import com.quadato.datamigration.backup.utils.MzBackupDataManager;
import com.quadato.datamigration.backup.utils.StorageUtils;
import com.squareup.picasso.Picasso;

import flyme.support.v7.widget.MzRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows are identified by position and every row is selectable. The mode given to the constructor
 * picks the row layout in onCreateViewHolder and decides whether check state is bound.
 */
class AppInfoAdapter extends MzRecyclerView.c_2<AppInfoAdapter.AppViewHolder> {

    /**
     * In mode 0 only icon, nameText and sizeText are looked up, so extraText and checkIcon stay
     * null; onBindViewHolder reads them only when mode is 1.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView sizeText;
        TextView extraText;
        ImageView checkIcon;

        AppViewHolder(View v) {
            super(v);
        }
    }

    private int mode;
    private Context context;
    private ArrayList<AppInfo> apps;
    private PackageManager packageManager;
    // Parsed app infos keyed by apk path
    private HashMap<String, AppInfo> appDrawableCache = new HashMap<>();

    AppInfoAdapter(ArrayList<AppInfo> list, Context cx, int mode) {
        packageManager = cx.getPackageManager();
        this.apps = list;
        this.context = cx;
        this.mode = mode;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever the list is reordered or shortened.
        return position;
    }

    /**
     * Finds the task only through an AsyncDrawable set as the view's background, not its image
     * drawable. Returns null if the view or drawable is absent or the weakly held task is gone.
     */
    private static IconLoadTask getLoaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getBackground();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getLoader();
            }
        }
        return null;
    }

    /**
     * Marks an image view as claimed by one IconLoadTask. The task is held through a
     * WeakReference, so this drawable does not keep it reachable, and getLoader returns null once
     * the task is collected.
     */
    private static class AsyncDrawable extends BitmapDrawable {

        private WeakReference<IconLoadTask> loaderRef;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             IconLoadTask loader) {
            super(res, bitmap);
            loaderRef = new WeakReference<IconLoadTask>(loader);
        }

        public IconLoadTask getLoader() {
            return loaderRef.get();
        }
    }

    /**
     * Loads an installed app's icon off the UI thread. The image view is held weakly, so a row
     * that has been dropped can be collected while the task is still running.
     */
    private static class IconLoadTask extends AsyncTask<AppInfo, Integer, BitmapDrawable> {
        AppInfo appInfo;
        private WeakReference<ImageView> iconRef;
        private AppViewHolder holder;
        private Context context;
        private PackageManager packageManager;
        private AsyncDrawable drawable;

        public IconLoadTask(Context context, PackageManager packageManager,
                            AppInfo appInfo, AppViewHolder holder) {
            this.context = context;
            this.packageManager = packageManager;
            this.appInfo = appInfo;
            this.holder = holder;
            this.iconRef = new WeakReference<>(holder.icon);
        }

        @Override
        protected BitmapDrawable doInBackground(AppInfo... params) {
            // Builds the AsyncDrawable that onPostExecute applies first. It pairs a bitmap copy of
            // the icon with this task, so the view stays claimed by this task.
            drawable = new AsyncDrawable(context.getResources(),
                    BitmapUtils.drawableToBitmap(packageManager
                            .getApplicationIcon(appInfo.getApplicationInfo())), this);
            // The icon is fetched again and converted by BitmapUtils into the drawable that is
            // returned. When that result is null, the AsyncDrawable built above is left as the
            // background.
            BitmapDrawable loadImage = BitmapUtils.toBitmapDrawable(context,
                    packageManager.getApplicationIcon(appInfo
                            .getApplicationInfo()));
            return loadImage;
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            // The AsyncDrawable, and then the loaded icon, are applied only if getTargetView
            // returns a view.
            ImageView iconView = getTargetView();
            if (iconView != null) {
                iconView.setBackground(drawable);
            }
            if (iconView != null && result != null) {
                // A non-null result replaces the AsyncDrawable, which also ends this task's claim
                // on the view.
                iconView.setBackground(result);
            }
        }

        // Returns the image view only if it is still bound to this task
        private ImageView getTargetView() {
            ImageView imageView = iconRef.get();
            // After the row is rebound, onBindViewHolder has cleared or replaced the background,
            // so this identity check fails and the late result is dropped.
            IconLoadTask loader = getLoaderTask(imageView);
            if (this == loader) {
                return imageView;
            }
            return null;
        }
    }

    /**
     * Called from InfoLoadTask.onPostExecute on the UI thread with the parsed info and the view
     * that was tagged at bind time.
     */
    interface IconCallback {
        void onIconLoaded(AppInfo info, ImageView view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        final AppInfo info = apps.get(position);
        if (info == null) {
            return;
        }
        AppLog.logDebugTagged("AppDataListAdapter",
                "app info path = " + info.getLabel() + ",position: " + position);
        // Clearing the tag first means a pending InfoLoadTask callback for the previous item no
        // longer matches. Removing an AsyncDrawable background detaches a running IconLoadTask in
        // the same way.
        holder.icon.setTag(null);
        if (holder.icon.getBackground() instanceof AsyncDrawable) {
            holder.icon.setBackground(null);
        }

        // The icon file is named after the package inside the app icon directory, and the default
        // icon shows until it loads. Picasso sets the image drawable here, while the other two
        // routes set the background.
        if (info.getApplicationInfo() == null) {
            File icon = new File(StorageUtils.APP_ICON_DIR + info.getPackageName() + ".png");
            Picasso.with(context).load(icon)
                    .placeholder(R.drawable.default_icon).into(holder.icon);
        } else if (TextUtils.isEmpty(info.getLabel())) {
            // The AsyncDrawable must be installed before execute, because it is what getTargetView
            // later uses to recognise the view as still belonging to this task.
            IconLoadTask task = new IconLoadTask(context, packageManager,
                    info, holder);
            holder.icon.setBackground(new AsyncDrawable(context.getResources(), null, task));
            task.execute();
        } else {
            AppInfo cached;
            // The label serves both as the cache key and as the argument InfoLoadTask hands to
            // parseApkInfo.
            synchronized (appDrawableCache) {
                cached = appDrawableCache.get(info.getLabel());
            }
            if (cached != null) {
                Drawable icon = cached.getIcon();
                if (icon != null) {
                    holder.icon.setBackground(icon);
                }
            } else {
                // A fixed drawable resource shows until parsing finishes. The tag records which
                // label this row now expects, and the callback compares against it.
                holder.icon.setBackground(context.getResources().getDrawable(2131231914));
                holder.icon.setTag(info.getLabel());
                loadIcon(info, holder.icon, new IconCallback() {
                    @Override
                    public void onIconLoaded(AppInfo info, ImageView view) {
                        // Skip if the view has been rebound to another item
                        if (view.getTag() != null && view.getTag().equals(info.getLabel())
                                && info.getIcon() != null) {
                            view.setBackground(info.getIcon());
                        }
                    }
                });
            }
        }
        holder.nameText.setText(info.getName());
        holder.sizeText.setText(BackupUtils.formatFileSize(context, info.getSize(), false));

        // Category -1 gets the unselected icon and shows extraText. Any other category gets the
        // normal check icon and hides extraText.
        if (mode == 1) {
            if (info.getCategory() == -1) {
                holder.checkIcon.setImageDrawable(context.getResources().
                        getDrawable(R.drawable.unselect));
                holder.extraText.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setImageDrawable(context.getResources().
                        getDrawable(R.drawable.mz_btn_check_normal_mtrl_directional));
                holder.extraText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Mode 0 uses the compact layout without the extra text or check icon. Any other mode uses
        // app_view and looks up all five views.
        if (mode == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.app_item_view, parent, false);
            AppViewHolder holder = new AppViewHolder(view);

            holder.icon = view.findViewById(R.id.app_icon);
            holder.nameText = view.findViewById(R.id.app_name);
            holder.sizeText = view.findViewById(R.id.dataSize);
            return holder;
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.app_view, parent, false);
            AppViewHolder holder = new AppViewHolder(view);

            holder.icon = view.findViewById(R.id.app_icon);
            holder.nameText = view.findViewById(R.id.app_name);
            holder.sizeText = view.findViewById(R.id.dataSize);
            holder.extraText = view.findViewById(R.id.app_extra_size);
            holder.checkIcon = view.findViewById(R.id.selected_icon);

            return holder;
        }
    }

    private void loadIcon(final AppInfo info, final ImageView view,
                          final IconCallback callback) {
        // Each cache miss seen in onBindViewHolder starts its own task.
        InfoLoadTask task = new InfoLoadTask(info, view, callback);
        task.execute();
    }

    /**
     * Non-static so it can reach the adapter's context and appDrawableCache.
     */
    private class InfoLoadTask extends AsyncTask<Void, Void, Void> {
        private AppInfo info;
        private ImageView iconView;
        private IconCallback callback;

        InfoLoadTask(AppInfo info, ImageView iconView, IconCallback callback) {
            this.info = info;
            this.iconView = iconView;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (info != null) {
                AppInfo cache;
                synchronized (appDrawableCache) {
                    // The cache is checked again here, because an earlier task may have filled the
                    // entry after onBindViewHolder saw a miss.
                    cache = appDrawableCache.get(info.getLabel());
                }
                if (cache != null) {
                    info = cache;
                } else {
                    // info is replaced by the parsed result. A null result is not cached, so the
                    // next bind for that label parses again, and onPostExecute skips the callback.
                    info = MzBackupDataManager.parseApkInfo(context, info.getLabel());
                    if (info != null) {
                        synchronized (appDrawableCache) {
                            appDrawableCache.put(info.getLabel(), info);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (info != null) {
                // Runs on the UI thread; the callback itself decides whether the view still wants
                // this label.
                callback.onIconLoaded(info, iconView);
            }
        }
    }
}
