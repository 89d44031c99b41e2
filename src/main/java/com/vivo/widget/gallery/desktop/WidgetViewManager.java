/*
 * Runs one photo-carousel widget. It binds to the IWidgetIDAllocator service to read and save
 * per-widget settings (cover, order, auto-switch, recommendation flag, turn time) and to decode
 * thumbnails. QueryCursorTask merges the widget content provider with MediaStore rows on a
 * background thread and hands the resulting ItemData list to WidgetImageView. A single Handler
 * orders the service results, auto-switch ticks, delayed redraw checks and a one-minute unbind
 * timer. Observers and receivers registered while the root view is attached trigger requeries or
 * setting updates, and detaching tears them down. The expected order is constructor, then
 * startBindWidgetId, then onWidgetActive and onWidgetInactive as the widget is shown and hidden.
 */
package com.vivo.widget.gallery.desktop;

import aidl.IWidgetIDAllocator;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vivo.widget.gallery.BuildConfig;
import com.vivo.widget.gallery.BuildInPicturesTask;
import com.vivo.widget.gallery.GalleryWidgetUtils;
import com.vivo.widget.gallery.R;
import com.vivo.widget.gallery.utils.BitmapLoader;
import com.vivo.widget.gallery.utils.BitmapUtils;
import com.vivo.widget.gallery.utils.BroadCastReceiverUtil;
import com.vivo.widget.gallery.utils.LogUtil;
import com.vivo.widget.gallery.utils.TextManagerUtil;
import com.vivo.widget.gallery.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the BitmapLoader callback, so finished loads redraw the view and thumbnail decoding is
 * routed through the allocator service.
 */
public class WidgetViewManager implements BitmapLoader.OnViewRefreshCallback {

    private static final String TAG = "WidgetViewManager";
    public static final String TABLE_NAME = "GalleryWidget";
    public static final String AUTHORITY = "com.vivo.widget.gallery.provider.myprovider";
    public static final Uri CONTENT_URI = Uri.parse(
            ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + TABLE_NAME);
    /**
     * Message codes handled by mHandler's callback. Each delayed timer is identified by its what
     * value, so hasMessages and removeMessages can target one timer without touching the others.
     */
    private static final int MSG_REQUIRE_WIDGET_ID = 10001;
    private static final int MSG_AUTO_SWITCH = 10002;
    private static final int MSG_REQUIRE_RESTORE = 10003;
    private static final int MSG_TIMER_CHECK_CURRENT_PICTURE = 10004;
    private static final int MSG_TIMER_CHECK_NULL_PICTURE = 10005;
    private static final int MSG_TIMER_SERVICE = 10006;
    /**
     * Delay after the widget becomes hidden before the service connection is dropped; see
     * startTimer and MSG_TIMER_SERVICE.
     */
    private static final int TIME_1_MINUTE = 60 * 1000;
    /**
     * Upper bound on retries per file in handleNullBitmap. The count is stored in BitmapLoader's
     * per-widget cache map.
     */
    private static final int MAX_LOAD_BITMAP_COUNTS = 30;
    /**
     * One second in milliseconds. It turns the turn time, which is in seconds, into a delay: 300 *
     * 1000 = 300000 ms, which is five minutes. It is also the delay before each redraw check.
     */
    private static final int AUTO_SWITCH_TIME = 1 * 1000;
    private static final int TAKE_TURNS_TIME = 300; //切换时间默认300秒
    /**
     * Sentinel meaning no widget id has been assigned yet. reUpdateAppWidgets and
     * MSG_REQUIRE_WIDGET_ID test for it.
     */
    public static int WIDGET_INVALID_ID = -1;
    /**
     * Items shown by the carousel: custom items in saved order first, then recommendations or
     * built-in samples. The list is replaced as a whole by onPostExecute and by the order-changed
     * broadcast.
     */
    private ArrayList<ItemData> mListItems = new ArrayList<>();
    private int mWidgetId = WIDGET_INVALID_ID;
    private IBinder.DeathRecipient mDeathRecipient;
    private ServiceConnection mServiceConnection;
    private Context mContext;
    private View mRootView;
    private View.OnAttachStateChangeListener mAttachStateChangeListener;
    private int mWidgetWidth;
    private int mWidgetHeight;
    private WidgetImageView mWidgetView;
    /**
     * Position of the cover in mListItems. onSwipeChange compares against it so the cover is saved
     * only when the index actually changes.
     */
    private int mCurIndex;
    /**
     * File path of the displayed cover, saved through setWidgetCover. After every requery it is
     * used to find the same picture again; an empty value means no cover.
     */
    private String mWidgetCover;
    /**
     * Image ids, as strings, giving the user's order of custom items. updateOrder may prune this
     * list in place.
     */
    private ArrayList<String> mWidgetOrder;
    private boolean mIsRegister = false;
    private ContentObserver mContentObserver;
    private ContentObserver mMediaProviderObserver;
    /**
     * True while the list holds built-in samples. getImagesUri and the shortcut data then append
     * the default URIs.
     */
    private boolean mShowDefault = true;
    private BroadcastReceiver mBroadcastReceiver;
    private ContentObserver mSettingChangeObserver;
    private boolean mIsBigIcon; // 桌面图标大小 true-大图标;false-小图标
    private boolean mIsDeskTopA; // 桌面型号 true-a桌面;false-b桌面
    private boolean mIsLayout4_6; //桌面布局是否为4×6
    private String mWidgetColor;
    private boolean mIsRecommendShow = true;
    /**
     * Time of the last automatic switch in milliseconds. checkAutoSwitch measures the elapsed time
     * from it, and it is saved so the countdown survives reconnection.
     */
    private long mCurrentTime = System.currentTimeMillis();
    /**
     * Set when the MediaStore lookup failed. onWidgetActive then retries, spending one unit of
     * queryCount per retry, so there are at most 50 retries.
     */
    private boolean mNeedQuery = false;
    private int queryCount = 50;
    private int mWidgetType;
    private boolean mIsAutoSwitchOpen = true;
    private boolean mCanShow; //标记widget是否可见
    /**
     * Bind state is DEFAULT until the first MSG_REQUIRE_WIDGET_ID is handled, then SUCCEED or
     * FAIL. On each new connection it decides whether settings are read from the service or
     * restored to it.
     */
    private int BIND_STATE_DEFAULT = 0;
    private int BIND_STATE_SUCCEED = 1;
    private int BIND_STATE_FAIL = 2;
    private int mBindState = BIND_STATE_DEFAULT;
    /**
     * Keys are the image ids of the shown items as strings; only the keys are consulted, by the
     * MediaStore observer.
     */
    private HashMap<String, String> mImageIdMap;
    /**
     * Written from observer callbacks and cleared by onWidgetActive. A change to a shown image
     * therefore causes one requery the next time the widget becomes active.
     */
    private volatile boolean mNeedRequeryforImage = false;
    /**
     * Random value from 0 to 3 drawn by each new QueryCursorTask and passed to
     * TextManagerUtil.getTypeName when building descriptions.
     */
    private int typechoose;
    private int mWidgetTakeTurnsTime = TAKE_TURNS_TIME; //widget横切时间
    /**
     * Remote service proxy. It is set in onServiceConnected and cleared on disconnect, binder
     * death or unbind; every settings helper dereferences it inside a try block.
     */
    private IWidgetIDAllocator mWidgetIDAllocator = null;
    /**
     * A Handler built with only a Callback uses the constructing thread's Looper. The content
     * observers are also delivered on this handler.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Fires one minute after the widget was hidden. It unbinds but keeps
                // mServiceConnection, so reBindAllocatorService can reconnect when the widget
                // becomes active again.
                case MSG_TIMER_SERVICE:
                    LogUtil.d(TAG, "handle message unbindService mCanShow:" + mCanShow);
                    if (!mCanShow) {
                        unbindService(mContext);
                    }
                    break;
                // Both delayed checks carry in arg1 the position they were scheduled for.
                // handleDrawCurrentPicture ignores a check whose position is no longer the current
                // one.
                case MSG_TIMER_CHECK_NULL_PICTURE:
                    LogUtil.d(TAG, "handle message handleDrawCurrentPicture");
                    handleDrawCurrentPicture(msg.arg1);
                    break;
                case MSG_TIMER_CHECK_CURRENT_PICTURE:
                    handleDrawCurrentPicture(msg.arg1);
                    break;
                // No new tick is posted here. The next MSG_AUTO_SWITCH comes from updateAutoSwitch
                // after a swipe is reported, or from checkAutoSwitch.
                case MSG_AUTO_SWITCH:
                    LogUtil.d(TAG, " mWidgetView = " + mWidgetView + ", mCanShow = " + mCanShow);
                    if (mWidgetView != null && mCanShow) {
                        LogUtil.d(TAG, "handler MSG_AUTO_SWITCH");
                        mWidgetView.flingForAuto();
                    }
                    break;
                case MSG_REQUIRE_WIDGET_ID:
                    // Sent on the first connection or from startBindWidgetId. If startBindWidgetId
                    // has not yet supplied an id, the state becomes FAIL, and startBindWidgetId
                    // later resends this message.
                    if (mWidgetId == WIDGET_INVALID_ID) {
                        mBindState = BIND_STATE_FAIL;
                        LogUtil.e(TAG, "handle message  mWidgetId=" + mWidgetId + this);
                    } else {
                        mBindState = BIND_STATE_SUCCEED;
                        // Drops any duplicate request still queued so the settings below are read
                        // only once per success.
                        mHandler.removeMessages(MSG_REQUIRE_WIDGET_ID);
                        LogUtil.d(TAG, "handle message  mWidgetId=" + mWidgetId);

                        // All settings are loaded before the query starts, because QueryCursorTask
                        // reads mWidgetCover, mWidgetOrder and mIsRecommendShow.
                        mWidgetCover = getWidgetCover(mWidgetId);
                        mWidgetOrder = getWidgetOrder(mWidgetId);
                        mWidgetColor = getWidgetParam(WidgetConstant.TYPE_APP_NAME_COLOR);
                        mIsRecommendShow = isRecommendOpen(mWidgetId);
                        mIsAutoSwitchOpen = isAutoSwitch(mWidgetId);
                        mWidgetTakeTurnsTime = getTakeTurnsTime(mWidgetId);
                        // A saved timestamp resumes the countdown. For example, a switch saved 100
                        // s ago with a 300 s turn time makes checkAutoSwitch schedule the next
                        // tick in 200 s. Zero means nothing was saved, and the load time is kept.
                        long switchTime = getSwitchTime(mWidgetId);
                        if (mIsAutoSwitchOpen && switchTime != 0) {
                            mCurrentTime = switchTime;
                        }
                        LogUtil.d(TAG, "handle message mWidgetCover = " + mWidgetCover + " mWidgetOrder = " + mWidgetOrder + " mIsRecommendShow = " + mIsRecommendShow + " mIsAutoSwitchOpen = " + mIsAutoSwitchOpen + " mCurrentTime = " + mCurrentTime);
                        // The first query passes isFirst=true so the intro animation may play
                        // once.
                        new QueryCursorTask(true).execute();
                    }
                    break;
                case MSG_REQUIRE_RESTORE:
                    // A reconnect after an earlier success pushes the in-memory settings back into
                    // the service, overwriting whatever it now holds for this widget.
                    LogUtil.d(TAG, "rebind service, restore params");
                    setAutoSwitch(mWidgetId, mIsAutoSwitchOpen);
                    setRecommendOpen(mWidgetId, mIsRecommendShow);
                    setSwitchTime(mWidgetId, mCurrentTime);
                    setTakeTurnsTime(mWidgetId, mWidgetTakeTurnsTime);
                    updateWidgetOrder(mWidgetId, mWidgetOrder);
                    // When the cover path is not in the list, item is null and setWidgetCover
                    // stores an empty string.
                    ItemData item = findCoverItem(mListItems, mWidgetCover);
                    setWidgetCover(mWidgetId, item);
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    private WidgetImageView.Listener mWidgetImageViewListener = new WidgetImageView.Listener() {

        // With a current item and a non-empty list, this opens the gallery package's viewer on
        // that picture. Otherwise it opens the widget setting activity so the user can choose
        // pictures.
        @Override
        public void onClick() {
            if (mWidgetView == null) {
                return;
            }
            int num = mListItems.size();
            int curIndex = mWidgetView.getCurIndex();
            final ItemData curData = mWidgetView.getCurData();
            if (!(curData == null || num == 0)) {
                String filepath;
                String description = curData.description;
                int type = checkType(description);
                filepath = curData.filePath;
                // A vanished file means the list is stale, so the list is requeried instead of
                // launching the viewer.
                if (!new File(filepath).exists()) {
                    new QueryCursorTask(false).execute();
                    return;
                }
                LogUtil.d(TAG, "onClick index/count = " + curIndex + "/" + num + " filepath = " + filepath);
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                intent.setAction("com.vivo.gallery.ACTION_VIEW");
                intent.setComponent(new ComponentName(WidgetConstant.GALLERY_PKG_NAME, "com.android.gallery3d.app.Gallery"));

                bundle.putBoolean("fromwidget", true);
                bundle.putBoolean("fromNewWidget", true);
                bundle.putBoolean("showbutton", true);
                bundle.putBoolean("fromwidgettostop", true);
                bundle.putString(WidgetConstant.WIDGET_DATA_ID, String.valueOf(mWidgetId));
                bundle.putString("filepath", filepath);
                bundle.putInt("index-hint", curIndex);
                bundle.putInt("widgettype", mWidgetType);
                bundle.putInt("media-items-size", num);
                bundle.putBoolean("isautoswitchopen", mIsAutoSwitchOpen);
                bundle.putBoolean("isrecommendopen", mIsRecommendShow);
                bundle.putInt("widgettaketurnstime", mWidgetTakeTurnsTime);
                bundle.putString("searchid", "" + mWidgetId);
                bundle.putString("desktop", GalleryWidgetUtils.isDesktopA(mContext) ? "a" : "b");
                bundle.putInt("pic_type", curData.picType);

                // Sample items pass their own built-in URI as the intent data. Media items pass
                // the first built-in file's URI as a placeholder, and the real pictures travel in
                // the ImagesUri extra.
                if (curData.isDefault) {
                    intent.setDataAndType(BuildInPicturesTask.getBuildInPicUri(mContext, curData.filePath), "image/*");
                } else {
                    String filepath2 = BuildInPicturesTask.getDstFilePath(BuildInPicturesTask.getBuildInFileDir(mContext), 0);
                    intent.setDataAndType(BuildInPicturesTask.getBuildInPicUri(mContext, filepath2), "image/*");
                }
                intent.putStringArrayListExtra("ImagesUri", getImagesUri());
                intent.putStringArrayListExtra("DefaultUri", getDefaultUri());

                intent.putExtras(bundle);
                // NEW_TASK is required when starting an activity from a non-activity context;
                // CLEAR_TASK makes the viewer open in a fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.e(TAG, "startActivity e = " + e);
                }
            } else {
                // This branch handles an empty list or no current item. The bundle marks from0size
                // and carries the id and settings the setting activity needs.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putString("widgetid", String.valueOf(mWidgetId));
                bundle.putString("filepath", "");
                bundle.putString("searchid", "" + mWidgetId);
                bundle.putInt("widgettype", mWidgetType);
                intent.putStringArrayListExtra("imageurilist", getImagesUri());
                intent.putStringArrayListExtra("DefaultUri", getDefaultUri());
                bundle.putBoolean("isautoswitchopen", mIsAutoSwitchOpen);
                bundle.putBoolean("isrecommendopen", mIsRecommendShow);
                bundle.putInt("widgettaketurnstime", mWidgetTakeTurnsTime);

                bundle.putBoolean("from0size", true);

                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName(WidgetConstant.GALLERY_PKG_NAME, "com.android.gallery3d.vivo.recommend.GalleryWidgetSettingActivity"));
                mContext.startActivity(intent);
            }

        }

        // Builds a MediaStore URI for each non-sample item by appending its imageID to
        // EXTERNAL_CONTENT_URI; imageID 12 gives that URI plus the path segment 12. Built-in URIs
        // are added only while samples are shown.
        private ArrayList<String> getImagesUri() {
            ArrayList<String> urisList = new ArrayList<>();
            Uri mImageMediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            for (ItemData mdata : mListItems) {
                if (!mdata.isDefault) {
                    urisList.add(mImageMediaUri.buildUpon()
                            .appendPath(String.valueOf(mdata.imageID))
                            .build().toString());
                }
            }
            if (mShowDefault) {
                urisList.addAll(getDefaultUri());
            }
            LogUtil.d(TAG, "getImagesUri size = " + urisList.size());
            return urisList;

        }

        @Override
        public void onSwitchEnd(int curIndex) {
            checkDrawCurrentPicture(curIndex);

        }

        @Override
        public void handleNullBitmap(String filePath, final int position) {
            if (mHandler.hasMessages(MSG_TIMER_CHECK_NULL_PICTURE)) {
                return;
            }
            // No cache map for this widget means nothing has been loaded yet, so no retry is
            // scheduled.
            Map<String, Object> bitmapCache = BitmapLoader.getBitmapCache(mWidgetId);
            if (bitmapCache == null) {
                return;
            }
            // The retry count is kept per file under BitmapLoader's unique key. A non-Integer or
            // missing value counts as zero.
            String key = BitmapLoader.getUniqueKey(filePath);
            Object countObj = bitmapCache.get(key);
            int count = 0;
            if (countObj instanceof Integer) {
                count = (int) countObj;
            }
            LogUtil.d(TAG, "handleNullBitmap filePath:" + key + ",count:" + count);
            // The count goes 0, 1, 2 and so on. Once 30 retries have been stored, further null
            // draws of that file stop scheduling reloads.
            if (count >= MAX_LOAD_BITMAP_COUNTS) {
                return;
            }
            count++;
            bitmapCache.put(key, count);
            Message msg = mHandler.obtainMessage();
            msg.arg1 = position;
            msg.what = MSG_TIMER_CHECK_NULL_PICTURE;
            mHandler.sendMessageDelayed(msg, AUTO_SWITCH_TIME);
        }

        @Override
        public void onConfigChange(boolean toPortrait) {
            LogUtil.d(TAG, "orientation changed and refresh view");
            updateViewLayout(false, true);
        }

        @Override
        public void onItemUpdated(int curIndex) {
            LogUtil.d(TAG, "onItemUpdated index = " + curIndex);
            loadAllImage(curIndex, mListItems, true);
        }

        @Override
        public void onSwipeChange(int index, boolean isAuto) {
            LogUtil.d(TAG, "onSwipeChange index = " + index);
            resetDrawCurrentPicture();
            loadAllImage(index, mListItems, false);

            ItemData item = mWidgetView.getCurData();
            // The cover is saved only when the index really moved. updateAutoSwitch always runs
            // afterwards, so every swipe restarts the countdown.
            if (mCurIndex != index && item != null) {
                mCurIndex = index;
                mWidgetCover = item.filePath;
                setWidgetCover(mWidgetId, item);
            }
            updateAutoSwitch();
        }

        @Override
        public void onProgressChange(float progress) {

        }

    };
    private BroadcastReceiver mApkStatusBroadcast;

    /**
     * The Context comes from rootView inside initView.
     */
    public WidgetViewManager(Context context, int widgetType, View rootView) {
        mWidgetType = widgetType;
        initView(rootView);
    }

    private void initView(View rootView) {
        mRootView = rootView;
        mContext = mRootView.getContext();
        mWidgetView = rootView.findViewById(R.id.widget_view);
        // Posting waits until the view is in the message queue. force=true records the desktop
        // state without invalidating.
        mWidgetView.post(new Runnable() {
            @Override
            public void run() {
                updateViewLayout(true, false);
            }
        });

        setViewListener(rootView);
        // mCanShow starts false, so this posts the one-minute unbind timer; onWidgetActive cancels
        // it.
        startTimer();
    }

    /**
     * Supplies the widget id, registers observers and starts binding. This must be called before
     * any settings can be read for this widget.
     */
    public void startBindWidgetId(int widgetId, String coverJson, View rootView) {
        mWidgetId = widgetId;
        mWidgetView.setWidgetId(mWidgetId);
        setViewListener(rootView);
        registerEvent(mContext);
        boolean isBind = bindAllocatorService();
        // bindAllocatorService returns false when a connection object already exists. If the
        // earlier id request failed because no id was known yet, the request is repeated now that
        // mWidgetId is set.
        if (!isBind && mBindState == BIND_STATE_FAIL) {
            mHandler.sendEmptyMessage(MSG_REQUIRE_WIDGET_ID);
        }
        // Shows the cached cover at once, before the asynchronous query finishes.
        preLoadCoverData(coverJson);

    }

    private void preLoadCoverData(String coverJson) {
        // Runs only when cover JSON is given and neither a list nor a cover path has been loaded
        // yet, so real query results are never overwritten.
        if (TextUtils.isEmpty(coverJson) || !mListItems.isEmpty()
                || !TextUtils.isEmpty(mWidgetCover)) {
            LogUtil.d(TAG, "preLoadCoverData return");
            return;
        }

        try {
            // Malformed JSON throws and is logged by the catch below; the list then stays empty.
            ItemData item = new Gson().fromJson(coverJson, ItemData.class);
            if (item != null) {
                LogUtil.d(TAG, "preLoadCoverData");
                loadItemCover(item);
                mListItems.add(item);
                mWidgetView.setData(mListItems, 0);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "preLoadCoverData e = " + e);
        }
    }

    /**
     * Unlike loadItemBitmap, this decodes at the width and height saved inside the item, which
     * setWidgetCover fills from the view, so it works before the view has a measured size.
     */
    private void loadItemCover(ItemData item) {

        LogUtil.i(TAG, "loadItemCover:" + item.toString());
        if (item == null || item.filePath == null) {
            LogUtil.e(TAG, "loadItemCover item filePath is null");
        } else {
            // Sample items must exist on disk; media items are reached through their MediaStore
            // URI.
            if (item.isDefault) {
                File file = new File(item.filePath);
                if (!file.exists()) {
                    LogUtil.e(TAG, "loadItemCover sample file Path no exist");
                    return;
                }
            }
            Uri uri = getItemUri(item);
            if (uri == null) {
                LogUtil.e(TAG, "loadItemCover uri is null");
                return;
            }
            // A cover saved without dimensions cannot be decoded here and is left for the regular
            // load.
            if(item.width <= 0 || item.height <= 0){
                LogUtil.e(TAG, "loadItemCover size is zero.");
                return;
            }
            BitmapLoader.loadBitmap(mWidgetId, uri, item.filePath, item.rotation, item.width, item.height, WidgetViewManager.this);
        }
    }

    /**
     * Called when the widget becomes visible. It optionally requeries, marks the widget visible,
     * cancels the unbind timer, reconnects the service and resumes auto-switching.
     */
    public void onWidgetActive() {

        LogUtil.d(TAG, "onWidgetActive:" + mWidgetId + ",mNeedRequeryforImage:" + mNeedRequeryforImage + ",queryCount:" + queryCount + ",mNeedQuery: " + mNeedQuery + ",AppCode:" + BuildConfig.VERSION_NAME);
        boolean needQuery = false;
        // Requeries when an earlier MediaStore lookup failed (only while retries remain and an id
        // is known) or when an observed image changed. The flag is cleared as soon as the task is
        // started.
        if ((mNeedQuery && queryCount > 0 && mWidgetId != WIDGET_INVALID_ID) ||
                mNeedRequeryforImage) {
            LogUtil.d(TAG, "onwidgetActive query Count = " + queryCount);
            queryCount--;
            new QueryCursorTask(false).execute();
            needQuery = true;
            mNeedRequeryforImage = false;
        }
        mCanShow = true;
        stopTimer();
        reBindAllocatorService();
        // When a query was started, onPostExecute calls checkAutoSwitch itself, so it is skipped
        // here.
        if (!needQuery) {
            checkAutoSwitch();
        }

        // Has an effect only while the widget id is still unknown.
        reUpdateAppWidgets();
    }

    /**
     * Keeps at most one unbind timer pending and does nothing while the widget is visible.
     */
    private void startTimer() {
        if (!mCanShow && !mHandler.hasMessages(MSG_TIMER_SERVICE)) {
            LogUtil.d(TAG, "startTimer...");
            mHandler.sendEmptyMessageDelayed(MSG_TIMER_SERVICE, TIME_1_MINUTE);
        }

    }

    private void stopTimer() {
        if (mHandler.hasMessages(MSG_TIMER_SERVICE)) {
            LogUtil.d(TAG, "stopTimer...");
            mHandler.removeMessages(MSG_TIMER_SERVICE);
        }
    }

    /**
     * Restarts the full countdown after each swipe and saves the new start time so it can be
     * restored after reconnecting.
     */
    private void updateAutoSwitch() {
        mHandler.removeMessages(MSG_AUTO_SWITCH);
        if (!mIsAutoSwitchOpen || !mCanShow) {
            return;
        }
        // For example, a turn time of 300 s posts the next tick 300000 ms from now.
        mCurrentTime = System.currentTimeMillis();
        setSwitchTime(mWidgetId, mCurrentTime);
        //设置定时器
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_SWITCH, mWidgetTakeTurnsTime * AUTO_SWITCH_TIME);

    }

    private void checkAutoSwitch() {
        // Runs only while auto-switching is enabled and the widget is visible.
        if (!mIsAutoSwitchOpen || !mCanShow || mWidgetView == null) {
            return;
        }
        LogUtil.d(TAG, "checkAutoSwitch");
        long difference = System.currentTimeMillis() - mCurrentTime;
        // The absolute value also treats a clock that moved backwards as elapsed time.
        long outtime = Math.abs(difference);
        // Once a full period has passed, the widget switches at once. Otherwise the remaining time
        // is scheduled: with a 300 s turn and 120000 ms elapsed, the delay is 180000 ms.
        if (outtime >= mWidgetTakeTurnsTime * AUTO_SWITCH_TIME) {
            mWidgetView.flingForAuto();
        } else {
            //设置定时器时间
            mHandler.removeMessages(MSG_AUTO_SWITCH);
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_SWITCH, (mWidgetTakeTurnsTime * AUTO_SWITCH_TIME - outtime));
        }
    }

    /**
     * Marks the widget hidden, starts the unbind timer and stops auto-switch ticks. Delayed redraw
     * checks are left in place.
     */
    public void onWidgetInactive() {
        mCanShow = false;
        startTimer();
        mHandler.removeMessages(MSG_AUTO_SWITCH);
    }

    /**
     * On desktop A only the 4x6 layout flag is read, and otherwise only the icon-size flag, so the
     * one not read stays true. The state is stored and the view invalidated only on force, a
     * change or a configuration change.
     */
    public void updateViewLayout(boolean force, boolean isConfigChanged) {
        boolean isDeskTopA = GalleryWidgetUtils.isDesktopA(mContext);
        boolean isLayout4_6 = true;
        boolean isBigIcon = true;
        if (isDeskTopA) {
            isLayout4_6 = GalleryWidgetUtils.isLayout4_6(mContext);
        } else {
            isBigIcon = GalleryWidgetUtils.isDesktopBigIcon(mContext);
        }
        LogUtil.d(TAG, "updateViewLayout mIsDeskTopA = " + isDeskTopA + " mIsLayout4_6 = " + isLayout4_6 + " mIsBigIcon = " + isBigIcon);
        if (force || (mIsDeskTopA != isDeskTopA) || mIsLayout4_6 != isLayout4_6 || mIsBigIcon != isBigIcon || isConfigChanged) {
            mIsDeskTopA = isDeskTopA;
            mIsLayout4_6 = isLayout4_6;
            mIsBigIcon = isBigIcon;
            boolean isV = GalleryWidgetUtils.isPortrait(mContext);
            // A forced call only records state; the first draw happens through the normal layout
            // pass.
            if (mWidgetView != null && !force) {
                mWidgetView.postInvalidate();
            }
        }
    }

    /**
     * The attach listener is added at most once, guarded by mAttachStateChangeListener, so
     * repeated calls from the constructor and startBindWidgetId do not stack listeners.
     */
    private void setViewListener(View rootView) {
        mWidgetView.setListener(mWidgetImageViewListener);
        addOnAttachStateChangeListener();
    }

    private void addOnAttachStateChangeListener() {
        if (mAttachStateChangeListener == null) {
            LogUtil.d(TAG, "addOnAttachStateChangeListener");
            mAttachStateChangeListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    LogUtil.d(TAG, "onViewAttachedToWindow " + view);
                    // Cancels the delayed bitmap clear scheduled on detach, so a quick reattach
                    // keeps the cached bitmaps.
                    BitmapLoader.cancelClearBitmap(mWidgetId);
                    // On desktop B this always runs. On desktop A it runs only when the 4x6 layout
                    // flag matches the value last recorded by updateViewLayout. Registration and
                    // image loading repeat only after a detach has released them.
                    if (mIsDeskTopA == false || (mIsDeskTopA && mIsLayout4_6 == GalleryWidgetUtils.isLayout4_6(mContext))) {
                        if (!mIsRegister) {
                            LogUtil.d(TAG, "onViewAttachedToWindow mIsRegister ");
                            registerEvent(mContext);
                            loadAllImage(mCurIndex, mListItems, true);
                            bindAllocatorService();
                        }
                    }

                    mWidgetView.post(new Runnable() {
                        @Override
                        public void run() {
                            updateViewLayout(false, false);
                        }
                    });
                    // Does nothing when a connection object already exists, so calling it again
                    // here is harmless.
                    bindAllocatorService();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    LogUtil.d(TAG, "onViewDetachedFromWindow " + view);
                    // Bitmaps are released under the same desktop condition as attach, and only
                    // with a delay.
                    if (mIsDeskTopA == false || (mIsDeskTopA && mIsLayout4_6 == GalleryWidgetUtils.isLayout4_6(mContext))) {
                        releaseBitmapCache();
                    }

                    // removeWidget decides whether this manager stops listening to future
                    // attaches.
                    removeWidget();
                    // Runs on every detach. Observers, receivers, the service binding and all
                    // pending handler messages are dropped, and the next attach restores them.
                    releaseResources(view.getContext());
                }
            };
            mRootView.addOnAttachStateChangeListener(mAttachStateChangeListener);
        }
    }

    /**
     * Called only from removeWidget, once the service reports the widget as deleted.
     */
    private void removeOnAttachStateChangeListener() {
        if (mAttachStateChangeListener != null) {
            LogUtil.d(TAG, "removeOnAttachStateChangeListener");
            mRootView.removeOnAttachStateChangeListener(mAttachStateChangeListener);
            mAttachStateChangeListener = null;
        }
    }

    private ArrayList<String> getDefaultUri() {
        ArrayList<String> urisList = BuildInPicturesTask.getBuildInPicUris(mContext);
        LogUtil.d(TAG, "getDefaultUri size = " + urisList.size());
        return urisList;
    }

    /**
     * Each observer and receiver is created and registered only if it does not already exist, so
     * repeated calls never register twice. mIsRegister tells the attach handler that registration
     * is in place.
     */
    private void registerEvent(Context context) {
        mIsRegister = true;

        if (mContentObserver == null) {
            mContentObserver = new ContentObserver(mHandler) {
                // Any change under the widget table triggers a full requery on the handler's
                // thread.
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    LogUtil.d(TAG, "onchange database change");
                    new QueryCursorTask(false).execute();
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // The platform's default two-argument onChange calls the one-argument version,
                    // so this super call still reaches the requery above.
                    super.onChange(selfChange, uri);
                    LogUtil.d(TAG, "onchange database change uri = " + uri);
                }

            };
            try {
                // notifyForDescendants=true also reports changes to individual row URIs.
                context.getContentResolver().registerContentObserver(CONTENT_URI, true, mContentObserver);
            } catch (Exception e) {
                LogUtil.d(TAG, "registerEvent mContentObserver error:" + e);
            }
        }

        if (mMediaProviderObserver == null) {
            mMediaProviderObserver = new ContentObserver(mHandler) {
                // Only marks that a requery is needed; the query itself waits until
                // onWidgetActive.
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    if (mImageIdMap != null) {
                        // Looks up a copy because mImageIdMap is replaced as a whole by
                        // onPostExecute.
                        HashMap<String, String> idMap = new HashMap<>(mImageIdMap);
                        LogUtil.d(TAG, "" + uri);
                        if (uri != null) {
                            // The id is the last path segment; a URI ending in /40 matches key
                            // "40".
                            String[] result = uri.toString().split("/");
                            if (idMap.containsKey(result[result.length - 1])) {
                                mNeedRequeryforImage = true;
                            }

                        }
                    }
                }
            };
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mMediaProviderObserver);
        }

        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    String action = intent.getAction();
                    LogUtil.d(TAG, "onReceive action = " + action);
                    // Accepts only an Integer id equal to this widget's id. findIndex returns 0
                    // for an unknown path, so that case selects and saves the first item while
                    // mWidgetCover keeps the received path.
                    if (WidgetConstant.WIDGET_SWITCH_COVER.equals(action)) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            Object idObj = bundle.get(WidgetConstant.WIDGET_DATA_ID);
                            if (idObj instanceof Integer && (Integer) idObj == mWidgetId) {
                                String path = bundle.getString(WidgetConstant.WIDGET_DATA_COVER_PATH);
                                if (path != null && !mListItems.isEmpty()) {
                                    mWidgetCover = path;
                                    int index = findIndex(mListItems, mWidgetCover);
                                    setWidgetCover(mWidgetId, mListItems.get(index));

                                    LogUtil.d(TAG, "onReceive mWidgetId: " + mWidgetId);

                                    mWidgetView.setIndex(index);

                                    mCurIndex = index;
                                }
                            }
                        }
                    } else if (WidgetConstant.WIDGET_ORDER_CHANGED.equals(action)) {
                        ArrayList<String> imageIdList = null;
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            Object idObj = bundle.get(WidgetConstant.WIDGET_DATA_ID);
                            if (idObj instanceof Integer && (Integer) idObj == mWidgetId) {
                                imageIdList = bundle.getStringArrayList(WidgetConstant.WIDGET_DATA_ID_LIST);
                                if (imageIdList != null) {
                                    mWidgetOrder = imageIdList;
                                    LogUtil.d(TAG, " mWidgetOrder = " + mWidgetOrder);

                                    mListItems = updateOrder(mListItems, mWidgetOrder, false);

                                    int index = findIndex(mListItems, mWidgetCover);
                                    mWidgetView.setData(mListItems, index);

                                    updateWidgetOrder(mWidgetId, mWidgetOrder);
                                }
                            }
                        }
                    } else if (WidgetConstant.WIDGET_CLOSE.equals(action)) {

                    } else if (WidgetConstant.WIDGET_REFRESH.equals(action)) {
                        // A colour extra takes priority; the sample-ready flag is checked only
                        // when no colour is given.
                        String colorType = intent.getStringExtra(WidgetConstant.WIDGET_DATA_COLOR);
                        boolean sampleReady = intent.getBooleanExtra(WidgetConstant.WIDGET_SAMPLE_READY, false);
                        if (!TextUtils.isEmpty(colorType)) {
                            setAppNameColor(context, colorType);
                        } else if (sampleReady) {
                            LogUtil.d(TAG, "sample Ready refresh");
                            new QueryCursorTask(false).execute();
                        }
                    } else if (WidgetConstant.WIDGET_HIDE_RECOMMEND.equals(action)) {
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) {
                            return;
                        }
                        // A missing widget id extra reads as 0.
                        int id = bundle.getInt("widgetid", 0);
                        if (id == mWidgetId) {
                            mIsRecommendShow = bundle.getBoolean("is_recommend_show", true);
                            LogUtil.d(TAG, "mIsRecommendShow = " + mIsRecommendShow);
                            setRecommendOpen(mWidgetId, mIsRecommendShow);
                            // The requery adds or removes recommendations to match the new flag.
                            new QueryCursorTask(false).execute();
                        }
                    } else if (WidgetConstant.WIDGET_AUTO_SWITCH.equals(action)) {
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) {
                            return;
                        }
                        int id = bundle.getInt("widgetid", 0);
                        LogUtil.d(TAG, "auto_switch,widgetid=" + id);
                        if (id == mWidgetId) {
                            // A missing extra counts as enabled. Enabling resets the countdown
                            // start; no tick is posted here, so the next checkAutoSwitch or
                            // updateAutoSwitch uses the new time.
                            mIsAutoSwitchOpen = bundle.getBoolean("is_autoswitch_open", true);
                            setAutoSwitch(mWidgetId, mIsAutoSwitchOpen);
                            LogUtil.d(TAG, "mIsAutoSwitchOpen = " + mIsAutoSwitchOpen);
                            if (mIsAutoSwitchOpen) {
                                mCurrentTime = System.currentTimeMillis();
                                setSwitchTime(mWidgetId, mCurrentTime);
                            }
                        }
                    } else if (TextUtils.equals(WidgetConstant.WIDGET_TAKE_TURNS_TIME, action)) {
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) {
                            return;
                        }
                        int id = bundle.getInt("widgetid", 0);
                        LogUtil.d(TAG, "take_turns_timewidgetid = " + id);
                        if (id == mWidgetId) {
                            // The value is in seconds and falls back to 300 when the extra is
                            // absent. It takes effect at the next scheduled tick.
                            mWidgetTakeTurnsTime = bundle.getInt("widget_take_turns_time", TAKE_TURNS_TIME);
                            setTakeTurnsTime(mWidgetId, mWidgetTakeTurnsTime);
                            LogUtil.d(TAG, "mWidgetTakeTurnsTime = " + mWidgetTakeTurnsTime);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WidgetConstant.WIDGET_SWITCH_COVER);
            intentFilter.addAction(WidgetConstant.WIDGET_ORDER_CHANGED);
            intentFilter.addAction(WidgetConstant.WIDGET_HIDE_RECOMMEND);
            intentFilter.addAction(WidgetConstant.WIDGET_AUTO_SWITCH);
            intentFilter.addAction(WidgetConstant.WIDGET_REFRESH);
            intentFilter.addAction(WidgetConstant.WIDGET_TAKE_TURNS_TIME);
            // Registers the receiver through the project helper as an exported receiver, so
            // broadcasts from the gallery package can reach it.
            BroadCastReceiverUtil.registerReceiverExported(mContext, mBroadcastReceiver, intentFilter);
            // Registered together with the main receiver, so it is also registered once per
            // registration cycle.
            registerApkStatusBroadcast();
        }

        if (mSettingChangeObserver == null) {
            mSettingChangeObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    updateViewLayout(false, false);

                }

            };
            // Watches the desktop icon-size system setting and re-evaluates the layout when it
            // changes.
            context.getContentResolver().registerContentObserver(Settings.System.getUriFor(GalleryWidgetUtils.DESKTOP_ICON_SIZE), true, mSettingChangeObserver);
        }
    }

    private void registerApkStatusBroadcast() {
        mApkStatusBroadcast = new ApkStatusBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        // Package broadcasts carry a package: data URI, so the filter must name the scheme to
        // match them.
        intentFilter.addDataScheme("package");
        BroadCastReceiverUtil.registerReceiverExported(mContext, mApkStatusBroadcast, intentFilter);
    }

    private void unRegisterApkStatusBroadcast() {
        if (mApkStatusBroadcast != null) {
            mContext.unregisterReceiver(mApkStatusBroadcast);
            mApkStatusBroadcast = null;
        }
    }

    /**
     * Stores the colour name; only the field is kept, and it is reapplied after each query.
     */
    private void setAppNameColor(Context context, String colorType) {
        mWidgetColor = colorType;
        if ("black".equals(colorType)) {
            int colorBlack = context.getColor(R.color.color_black);
            int colorBlackShade = context.getColor(R.color.color_black_shade);
        } else {
            int colorWhite = context.getColor(R.color.color_white);
            int colorWhiteShade = context.getColor(R.color.color_white_shade);
        }
        LogUtil.d(TAG, "setAppNameColor colorType = " + colorType + " widgetID: " + mWidgetId + " this: " + this);
    }

    /**
     * Decodes one item at the view's measured size through BitmapLoader, which reports back
     * through onViewRefresh and getFileBitmap.
     */
    private void loadItemBitmap(int index, ArrayList<ItemData> itemList) {
        if (itemList == null || itemList.size() == 0) {
            LogUtil.e(TAG, "loadItemBitmap list is null");
            return;
        }

        int cursorSize = itemList.size();
        // Wraps neighbour indices: with 5 items, -1 becomes (-1 + 5) % 5 = 4 and 5 becomes 10 % 5
        // = 0. This holds only for indices of at least -size.
        index = (index + cursorSize) % cursorSize;
        ItemData item = itemList.get(index);
        if (item == null || item.filePath == null) {
            LogUtil.e(TAG, "loadItemBitmap item filePath is null");
        } else {
            if (item.isDefault) {
                File file = new File(item.filePath);
                if (!file.exists()) {
                    LogUtil.e(TAG, "loadItemBitmap sample file Path no exist");
                    return;
                }
            }
            Uri uri = getItemUri(item);
            if (uri == null) {
                LogUtil.e(TAG, "loadItemBitmap uri is null");
                return;
            }
            // Before the view is measured no size is known, so nothing is loaded.
            if (mWidgetView.getWidgetWidth() <= 0 || mWidgetView.getWidgetHeight() <= 0) {
                LogUtil.e(TAG, "loadItemBitmap size is zero.");
                return;
            }
            BitmapLoader.loadBitmap(mWidgetId, uri, item.filePath, item.rotation, mWidgetView.getWidgetWidth(), mWidgetView.getWidgetHeight(), WidgetViewManager.this);
        }
    }

    /**
     * Samples resolve through BuildInPicturesTask; media items resolve to EXTERNAL_CONTENT_URI
     * with the image id appended; null input gives null.
     */
    private Uri getItemUri(ItemData item) {
        if (item != null) {
            if (item.isDefault) {
                return BuildInPicturesTask.getBuildInPicUri(mContext, item.filePath);
            } else {
                Uri mImageMediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return mImageMediaUri.buildUpon()
                        .appendPath(String.valueOf(item.imageID))
                        .build();
            }
        }
        return null;
    }

    /**
     * Maps a description to a number: "" gives 1, the gallery_select string gives 3, the sample
     * description gives 4, and anything else, including null, gives 2.
     */
    private int checkType(String des) {
        int type = 0;
        if (TextUtils.equals(des, "")) {
            type = 1;
        } else if (TextUtils.equals(mContext.getResources().getString(R.string.gallery_select), des)) {
            type = 3;
        } else if (TextUtils.equals(mContext.getResources().getString(R.string.gallery_photo_select_des), des)) {
            type = 4;
        } else {
            type = 2;
        }
        return type;
    }

    /**
     * Null or empty gives "defined", the sample description gives "sample", and everything else
     * gives "recommend".
     */
    private String checkTypeString(String des) {
        String type = "";
        if (TextUtils.isEmpty(des)) {
            type = "defined";
        } else if (TextUtils.equals(mContext.getResources().getString(R.string.gallery_photo_select_des), des)) {
            type = "sample";
        } else {
            type = "recommend";
        }
        return type;
    }

    /**
     * Returns JSON whose single key "shortcut" holds a JSON array string with two entries: edit
     * the widget's photos and set the current picture from the widget package. An empty object is
     * returned when no view or current item exists.
     */
    public String getWidgetDeepShortcutsData() {

        JSONObject shortcutsData = new JSONObject();
        JSONObject areaData, drawerJson;
        String filePathOne = "";
        try {
            if (mWidgetView == null) {
                return shortcutsData.toString();
            }
            ItemData item = mWidgetView.getCurData();

            if (item == null) {
                return shortcutsData.toString();

            }
            filePathOne = item.filePath;
            int type = checkType(item.description);
            Uri mImageMediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ArrayList<String> urisList = new ArrayList<>();
            for (ItemData mdata : mListItems) {
                if (!mdata.isDefault) {
                    urisList.add(mImageMediaUri.buildUpon()
                            .appendPath(String.valueOf(mdata.imageID))
                            .build().toString());
                }
            }
            if (mShowDefault) {
                urisList.addAll(getDefaultUri());
            }
            String imagesUri = "", DefaultUri = "";
            StringBuffer buffer = new StringBuffer();

            // Each URI is prefixed with "=====", so URIs a and b become "=====a=====b".
            for (int i = 0; i < urisList.size(); i++) {
                buffer.append("=====" + urisList.get(i));
            }

            imagesUri = buffer.toString();
            ArrayList<String> defaultUri = getDefaultUri();
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < defaultUri.size(); i++) {
                builder.append("=====" + defaultUri.get(i));
            }
            DefaultUri = builder.toString();

            areaData = new JSONObject();
            areaData.put("widgetid", mWidgetId);
            areaData.put("filepath", filePathOne);
            areaData.put("imageurilist", imagesUri);
            areaData.put("DefaultUri", DefaultUri);
            areaData.put("searchid", "" + mWidgetId);
            areaData.put("widgettype", mWidgetType);
            areaData.put("desktop", GalleryWidgetUtils.isDesktopA(mContext) ? "a" : "b");
            areaData.put("isautoswitchopen", mIsAutoSwitchOpen);
            areaData.put("isrecommendopen", mIsRecommendShow);
            areaData.put("widgettaketurnstime", mWidgetTakeTurnsTime);
            JSONObject areaJson = new JSONObject();
            areaJson.put("id", "1");
            areaJson.put("type", 1);
            areaJson.put("action", "gallerywidgetsettingactivity");
            areaJson.put("component", "com.vivo.gallery/com.android.gallery3d.vivo.recommend.GalleryWidgetSettingActivity");
            areaJson.put("title", mContext.getResources().getString(R.string.gallery_widget_edit_photo));
            // This entry's value is areaData as a JSON string, while the second entry nests its
            // value as an object.
            areaJson.put("value", areaData.toString());

            drawerJson = new JSONObject();
            drawerJson.put("widgetid", mWidgetId);
            drawerJson.put("filepath", filePathOne);
            drawerJson.put("rotation", item.rotation);
            drawerJson.put("widgettype", mWidgetType);
            drawerJson.put("type", type);
            JSONObject drawerData = new JSONObject();
            drawerData.put("id", "2");
            drawerData.put("type", 1);
            drawerData.put("action", "gallerywidgetsetwallpaperactivity");
            drawerData.put("component", "com.vivo.widget.gallery/com.vivo.widget.gallery.GalleryWidgetSetWallPaperActivity");
            drawerData.put("title", mContext.getString(R.string.gallery_widget_set_page));
            drawerData.put("value", drawerJson);

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(areaJson);
            jsonArray.put(drawerData);
            shortcutsData.put("shortcut", jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shortcutsData.toString();
    }

    /**
     * Replaces any pending check, so only the most recent settle position is verified, one second
     * later.
     */
    private void checkDrawCurrentPicture(int index) {
        resetDrawCurrentPicture();
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_TIMER_CHECK_CURRENT_PICTURE;
        msg.arg1 = index;
        mHandler.sendMessageDelayed(msg, AUTO_SWITCH_TIME);
    }

    private void resetDrawCurrentPicture() {
        if (mHandler.hasMessages(MSG_TIMER_CHECK_CURRENT_PICTURE)) {
            mHandler.removeMessages(MSG_TIMER_CHECK_CURRENT_PICTURE);
        }
    }

    /**
     * A check for a position the user has already left is dropped. A missing LRU bitmap for the
     * current item triggers a reload.
     */
    private void handleDrawCurrentPicture(int index) {
        int curIndex = mWidgetView.getCurIndex();
        LogUtil.d(TAG, "handleDrawCurrentPicture position:" + index + ",curIndex:" + curIndex);
        if (index != curIndex) {
            return;
        }
        ItemData item = mWidgetView.getCurData();
        Bitmap bitmap = BitmapLoader.getLruCache(mWidgetId, item.filePath);
        if (bitmap == null) {
            LogUtil.d(TAG, "handleDrawCurrentPicture bitmap == null");
            loadItemBitmap(curIndex, mListItems);
        }
    }

    /**
     * postInvalidate may be called from any thread, so this is safe for loader callbacks that
     * finish in the background.
     */
    @Override
    public void onViewRefresh() {
        mWidgetView.postInvalidate();
    }

    /**
     * Decodes thumbnails through the remote service. The result is null while it is not connected
     * or when the call throws.
     */
    @Override
    public Bitmap getFileBitmap(Uri uri, String filepath, int width, int height, int rotation) {
        Bitmap bitmap = null;

        try {
            // Copies the field first because binder death or disconnect can null it between the
            // check and the call.
            IWidgetIDAllocator widgetIDAllocator = mWidgetIDAllocator;
            if (widgetIDAllocator != null) {
                bitmap = widgetIDAllocator.getFileThumbnail(uri, filepath, width, height, rotation);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "getFileBitmap e = " + e);
        }
        return bitmap;

    }

    /**
     * Returns an empty map for no ids and null if the query throws. QueryCursorTask treats null as
     * a database error that must be retried later.
     */
    private ArrayMap<Integer, MediaData> getMediaDataList(ArrayList<Integer> imageIdList) {
        Cursor cursor = null;
        ArrayMap<Integer, MediaData> mediaDataList = new ArrayMap<>();
        MediaData data;
        if (imageIdList == null || imageIdList.size() <= 0) {
            return mediaDataList;
        }

        // The list's toString "[3, 8]" becomes "(3, 8)", giving the selection "_id IN (3, 8)".
        String ids_s = imageIdList.toString().replace("[", "(").replace("]", ")");
        String mWhereClause = MediaStore.Images.Media._ID + " IN " + ids_s;
        LogUtil.d(TAG, "Ids = " + ids_s);
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Files.FileColumns.DATE_TAKEN,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.WIDTH,
                MediaStore.Files.FileColumns.HEIGHT
        };
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, mWhereClause, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    data = new MediaData();
                    // Column indices follow the projection order above.
                    data.id = cursor.getInt(0);
                    data.rotation = cursor.getInt(1);
                    data.dataTaken = cursor.getLong(2);
                    data.modified = cursor.getLong(3);
                    data.filePath = cursor.getString(4);
                    // Rows whose file no longer exists are dropped, so those ids are later skipped
                    // as missing.
                    if (!new File(data.filePath).exists()) {
                        continue;
                    }
                    data.width = cursor.getInt(5);
                    data.height = cursor.getInt(6);
                    mediaDataList.put(data.id, data);
                }
            }
            LogUtil.d(TAG, "getMediaDataList size = " + mediaDataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "getMediaDataList e " + e);
            mediaDataList = null;
        } finally {
            Utils.closeSilently(cursor);
        }
        return mediaDataList;
    }

    /**
     * Creates one sample item per built-in resource. sRES_RECT is read with the same index, so it
     * needs at least as many entries as sRES_ID.
     */
    private ArrayList<ItemData> getDefaultSample() {
        ArrayList<ItemData> cursor = new ArrayList<>();

        String filePrefix = BuildInPicturesTask.getBuildInFileDir(mContext);
        int length = BuildInPicturesTask.sRES_ID.length;
        String[] defaultRect = BuildInPicturesTask.sRES_RECT;
        ItemData item;
        for (int i = 0; i < length; i++) {
            item = new ItemData();
            item.picType = -1;
            item.filePath = BuildInPicturesTask.getDstFilePath(filePrefix, i);
            item.year = "";
            item.date = "";
            // This description is what makes checkType return 4 for samples.
            item.description = mContext.getResources().getString(R.string.gallery_photo_select_des);
            item.isDefault = true;
            int[] size = BitmapUtils.getBitmapSizeByFilePath(item.filePath);
            // The crop rect comes from the sample's stored region, scaled to the widget's aspect
            // ratio and the file's actual pixel size.
            item.rectF = GalleryWidgetUtils.convertStr2Rect(defaultRect[i], WidgetConstant.getWidgetRateWH(mWidgetType), size[0], size[1], 0);
            cursor.add(item);
        }
        return cursor;
    }

    /**
     * Returns year, 1-based month and day as strings for the picture's time.
     */
    private String[] readPicTime(long dateTaken, long dateModified) {
        String[] date = new String[3];
        // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so a zero taken time falls
        // back to modified * 1000; for example 1600000000 becomes 1600000000000 ms.
        dateTaken = dateTaken == 0 ? (dateModified == 0 ? dateTaken : dateModified * 1000) : dateTaken;
        // When both times are zero, a fixed fallback year, month and day are returned.
        if (dateTaken == 0) {
            date[0] = "2020";
            date[1] = "11";
            date[2] = "11";
            return date;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTaken);
        date[0] = String.valueOf(calendar.get(Calendar.YEAR));
        date[1] = String.valueOf(calendar.get(Calendar.MONTH) + 1); // 返回值[0,11]， month+1
        date[2] = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        return date;
    }

    /**
     * Loads the centre item first, then its neighbours.
     */
    private void loadAllImage(int index, ArrayList<ItemData> list, boolean force) {
        LogUtil.d(TAG, "loadAllImage center position = " + index);
        loadItemBitmap(index, list);
        // The loop runs once, with position 1, so exactly three items load: index, index + 1 and
        // index - 1, each wrapped by loadItemBitmap.
        for (int position = 1; position < 2; position++) {
            loadItemBitmap(index + position, list);
            loadItemBitmap(index - position, list);
        }
    }

    /**
     * Puts custom items in the saved order, then appends every other item in its existing relative
     * order. An empty list or order returns the input list itself.
     */
    private ArrayList<ItemData> updateOrder(ArrayList<ItemData> list, ArrayList<String> order, boolean change) {
        if (list == null || list.size() <= 0 || order == null || order.size() <= 0) {
            return list;
        }
        ArrayList<ItemData> result = new ArrayList<>();
        ArrayList<ItemData> temp = new ArrayList<>(list);
        ArrayList<String> remove = new ArrayList<>();
        // Example: custom ids 5, 7, 9 plus recommendation R with order "9","3","5" gives 9, 5, 7,
        // R. With change=true, "3" is removed from the order and the order is saved.
        for (String imageID : order) {
            boolean exist = false;
            for (ItemData item : temp) {
                // Only custom items can match, so recommendations and samples always follow the
                // ordered part.
                if (item.isDefine && imageID.equals(String.valueOf(item.imageID))) {
                    result.add(item);
                    temp.remove(item);
                    exist = true;
                    break;
                }
            }
            if (change && !exist) {
                remove.add(imageID);
            }
        }
        if (temp.size() > 0) {
            result.addAll(temp);
        }
        // Removing from the passed list also changes mWidgetOrder when that list is the caller's
        // argument.
        if (remove.size() > 0) {
            order.removeAll(remove);
            LogUtil.d(TAG, "updateOrder change order = " + order);
            updateWidgetOrder(mWidgetId, order);
        }

        return result;
    }

    /**
     * Returns the first match, or 0 when the path is null or absent, so 0 cannot tell a real match
     * from a miss.
     */
    private int findIndex(ArrayList<ItemData> list, String path) {
        int index = 0;
        if (path == null) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            if (path.equals(list.get(i).filePath)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private boolean findCover(ArrayList<ItemData> list, String path) {
        if (path == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            if (path.equals(list.get(i).filePath)) {
                return true;
            }
        }
        return false;
    }

    private ItemData findCoverItem(ArrayList<ItemData> list, String path) {
        if (path == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            if (path.equals(list.get(i).filePath)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Creates the death recipient and connection once and starts binding. It returns true only
     * when it did so, and false when a connection already exists and nothing new was bound.
     */
    private boolean bindAllocatorService() {
        if (mServiceConnection == null) {
            LogUtil.d(TAG, "bindAllocatorService");
            mDeathRecipient = new IBinder.DeathRecipient() {
                // Unlinks and clears the proxy so callers see the service as gone.
                // mServiceConnection stays, so reBindAllocatorService can reconnect.
                @Override
                public void binderDied() {
                    LogUtil.d(TAG, "linkToDeath DeathRecipient died!!!");
                    if (mWidgetIDAllocator != null) {
                        try {
                            mWidgetIDAllocator.asBinder().unlinkToDeath(mDeathRecipient, 0);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "unBindAllocatorService unlinkToDeath e = " + e);
                        }
                        mWidgetIDAllocator = null;
                    }
                }

            };

            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    LogUtil.d(TAG, "onServiceConnected service componentName=" + componentName + " service=" + service);
                    if (service != null) {
                        try {
                            // linkToDeath runs before the proxy is stored; if it throws,
                            // mWidgetIDAllocator stays unset and no message is sent.
                            service.linkToDeath(mDeathRecipient, 0);
                            mWidgetIDAllocator = IWidgetIDAllocator.Stub.asInterface(service);
                            // A first connection or a failed earlier request loads settings; any
                            // later reconnection pushes the in-memory settings back instead.
                            if (mBindState != BIND_STATE_SUCCEED) {
                                mHandler.sendEmptyMessage(MSG_REQUIRE_WIDGET_ID);
                            } else {
                                mHandler.sendEmptyMessage(MSG_REQUIRE_RESTORE);
                            }
                            reUpdateAppWidgets();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "linkToDeath " + service + " exception=" + e);
                        }

                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    LogUtil.d(TAG, "onServiceDisconnected");
                    mWidgetIDAllocator = null;
                }

            };
            // Binding is asynchronous; the proxy arrives later in onServiceConnected on the main
            // thread.
            bindWidgetIDAllocatorService();
            return true;
        }
        return false;
    }

    /**
     * Binds to the widget package's allocator service by explicit component; BIND_AUTO_CREATE
     * starts it if it is not running.
     */
    private void bindWidgetIDAllocatorService() {
        if (mServiceConnection == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(WidgetConstant.GALLERY_WIDGET_PKG_NAME, "com.vivo.widget.gallery.WidgetIDAllocatorService"));
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reconnects only when an id is known, the proxy was lost, the connection object still exists,
     * and a cover has been set.
     */
    private void reBindAllocatorService() {
        if (mWidgetId != WIDGET_INVALID_ID && mWidgetIDAllocator == null
                && mServiceConnection != null && !TextUtils.isEmpty(mWidgetCover)) {
            LogUtil.d(TAG, "reBindAllocatorService");
            bindWidgetIDAllocatorService();

        }
    }

    /**
     * Acts only while the widget id is unknown. If connected it asks the service to refresh the
     * remote views; otherwise it binds, creating the connection if needed.
     */
    private void reUpdateAppWidgets() {
        LogUtil.d(TAG, "reUpdateAppWidgets mWidgetIDAllocator :" + mWidgetIDAllocator + ",mServiceConnection:" + mServiceConnection + ",mWidgetId:" + mWidgetId);
        if (mWidgetId == WIDGET_INVALID_ID) {
            if (mWidgetIDAllocator != null) {
                try {
                    mWidgetIDAllocator.updateRemoteView();
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "mWidgetIDAllocator e: " + e);
                }
            } else if (mServiceConnection == null) {
                bindAllocatorService();
            } else {
                bindWidgetIDAllocatorService();
            }
        }
    }

    /**
     * Unlinks the death recipient before unbinding but keeps mServiceConnection, so a later bind
     * can reuse it. Exceptions, for example unbinding twice, are logged.
     */
    private void unbindService(Context context) {
        LogUtil.i(TAG, "unbindService");
        try {
            if (mServiceConnection != null) {
                if (mWidgetIDAllocator != null) {
                    mWidgetIDAllocator.asBinder().unlinkToDeath(mDeathRecipient, 0);
                    mWidgetIDAllocator = null;
                }
                context.unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "unbindService exception:" + e);
        }
    }

    /**
     * Full teardown: nulling the connection makes the next bindAllocatorService create a new one.
     */
    private void unBindAllocatorService(Context context) {
        unbindService(context);
        mServiceConnection = null;
        mDeathRecipient = null;
    }

    /**
     * The service stores a non-empty marker under the delete key once the widget is removed. The
     * attach listener is then dropped so a later attach does not re-register. Without a connection
     * the marker reads as empty and the listener stays.
     */
    public void removeWidget() {
        try {
            String key = WidgetConstant.getDelWidgetKey(mWidgetId);
            String deleteText = "";
            if (mWidgetIDAllocator != null) {
                deleteText = mWidgetIDAllocator.getWidgetParam(key);
            }
            LogUtil.d(TAG, "removeWidget deleteText = " + deleteText + "," + mWidgetId);
            if (!TextUtils.isEmpty(deleteText)) {
                removeOnAttachStateChangeListener();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "removeWidget error = " + e);
        }
    }

    /**
     * Releases everything releaseResources does and also clears BitmapLoader.
     */
    private void onDestroy(Context context) {
        LogUtil.d(TAG, "onDestroy");
        releaseResources(context);
        BitmapLoader.clear();
    }

    /**
     * The delay gives onViewAttachedToWindow the chance to cancel the clear.
     */
    private void releaseBitmapCache() {
        LogUtil.d(TAG, "releaseBitmapCache mWidgetId = " + mWidgetId);
        BitmapLoader.clearBitmapDelay(mWidgetId);
    }

    /**
     * Unregisters first, then unbinds, and finally clears every pending handler message, timers
     * included.
     */
    private void releaseResources(Context context) {
        LogUtil.d(TAG, "releaseResources");
        unRegisterEvent(context);
        unBindAllocatorService(context);
        mHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Each observer and receiver is nulled after unregistering, so registerEvent creates fresh
     * ones next time.
     */
    private void unRegisterEvent(Context context) {
        mIsRegister = false;
        unRegisterApkStatusBroadcast();
        if (mContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
        if (mMediaProviderObserver != null) {
            context.getContentResolver().unregisterContentObserver(mMediaProviderObserver);
            mMediaProviderObserver = null;
        }
        if (mBroadcastReceiver != null) {
            context.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mSettingChangeObserver != null) {
            context.getContentResolver().unregisterContentObserver(mSettingChangeObserver);
            mSettingChangeObserver = null;
        }
    }

    /**
     * Stamps the item with the view's current width and height before serialising it, so
     * loadItemCover can later decode the cover at that size; this changes the item held in the
     * list. A null item sends an empty string to clear the cover.
     */
    private void setWidgetCover(int widgetId, ItemData item) {
        String data = "";
        try {
            if (item != null) {
                item.width = mWidgetView.getWidgetWidth();
                item.height = mWidgetView.getHeight();
                data = new Gson().toJson(item);
            }
            mWidgetIDAllocator.notifyCoverChange(widgetId, mWidgetType, WidgetConstant.getCoverKey(widgetId), data);
        } catch (Exception e) {
            LogUtil.e(TAG, "setWidgetCover e = " + e);
        }
    }

    /**
     * Reads the saved cover as ItemData JSON and returns its file path, or "" when nothing is
     * stored or the service call fails.
     */
    private String getWidgetCover(int widgetId) {
        String cover = "";
        String coverData = "";
        try {
            coverData = mWidgetIDAllocator.getWidgetParam(WidgetConstant.getCoverKey(widgetId));
            if (!TextUtils.isEmpty(coverData)) {
                ItemData data = new Gson().fromJson(coverData, ItemData.class);
                if (data != null) {
                    cover = data.filePath;
                }
            }
        } catch (JsonSyntaxException e) {
            LogUtil.e(TAG, "getWidgetCover Json e = " + e);
            // 旧数据直接保存的是路径而非json
            if (!TextUtils.isEmpty(coverData)) {
                cover = coverData;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getWidgetCover e = " + e);
        }
        return cover;
    }

    /**
     * Parses the saved order, which updateWidgetOrder writes as "9, 5" for ids 9 and 5, back into
     * a list. It never returns null: a missing value gives an empty list.
     */
    private ArrayList<String> getWidgetOrder(int widgetId) {
        String order = null;
        try {
            order = mWidgetIDAllocator.getWidgetParam(WidgetConstant.getOrderKey(widgetId));
        } catch (Exception e) {
            LogUtil.e(TAG, "getWidgetOrder e = " + e);
        }
        LogUtil.d(TAG, " getWidgetOrder order = " + order);
        ArrayList<String> arr = null;
        if (!TextUtils.isEmpty(order)) {
            String[] items = order.split(", ");
            arr = new ArrayList<>(items.length);
            for (int i = 0; i < items.length; i++) {
                arr.add(items[i]);
            }
        } else {
            arr = new ArrayList<>();
        }
        return arr;
    }

    private void updateWidgetOrder(int widgetId, ArrayList<String> order) {
        if (order == null) {
            return;
        }
        try {
            // ["9","5"].toString() is "[9, 5]"; removing the brackets leaves "9, 5", which
            // getWidgetOrder splits on ", ".
            String orderStr = order.toString().replace("[", "").replace("]", "");
            mWidgetIDAllocator.setWidgetParam(WidgetConstant.getOrderKey(widgetId), orderStr);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateWidgetOrder e = " + e);
        }
    }

    private String getWidgetParam(String key) {
        String param = "";
        try {
            param = mWidgetIDAllocator.getWidgetParam(key);
        } catch (Exception e) {
            LogUtil.e(TAG, "getWidgetParam e = " + e);
        }
        return param;
    }

    /**
     * Empty until setExampleAnimShow writes "show", so the intro animation plays once per widget.
     */
    private String getExampleAnimShow(int widgetId) {
        String animShow = "";
        try {
            animShow = mWidgetIDAllocator.getWidgetParam(WidgetConstant.getExampleAnimKey(widgetId));
        } catch (Exception e) {
            LogUtil.e(TAG, "getExampleAnimShow e = " + e);
        }
        return animShow;
    }

    private void setExampleAnimShow(int widgetId) {
        try {
            mWidgetIDAllocator.setWidgetParam(WidgetConstant.getExampleAnimKey(widgetId), "show");
        } catch (Exception e) {
            LogUtil.e(TAG, "setExampleAnimShow e = " + e);
        }
    }

    /**
     * Returns null, as opposed to "", when the service call fails; QueryCursorTask then leaves the
     * cover unchanged.
     */
    private String getSelfDefineStatus(int widgetId) {
        String status = null;
        try {
            status = mWidgetIDAllocator.getWidgetParam(WidgetConstant.getDefineKey(widgetId));
        } catch (Exception e) {
            LogUtil.e(TAG, "getSelfDefineStatus e = " + e);
        }
        return status;
    }

    private void setSelfDefineStatus(int widgetId, String status) {
        try {
            mWidgetIDAllocator.setWidgetParam(WidgetConstant.getDefineKey(widgetId), status);
        } catch (Exception e) {
            LogUtil.e(TAG, "setSelfDefineStatus e = " + e);
        }
    }

    /**
     * "open" and "close" override the platform default from GalleryWidgetUtils; any other stored
     * value, or a failed call, keeps that default.
     */
    private boolean isAutoSwitch(int widgetId) {
        boolean defaultOpen = GalleryWidgetUtils.isAutoSwitchDefaultOpen(mContext);
        LogUtil.d(TAG, "isAutoSwitch defaultValue:" + defaultOpen);
        boolean isOpen = defaultOpen;
        try {
            String openValue = mWidgetIDAllocator.getWidgetParam(WidgetConstant.getAutoSwitchOpenKey(widgetId));
            if (TextUtils.equals("open", openValue)) {
                isOpen = true;
            } else if (TextUtils.equals("close", openValue)) {
                isOpen = false;
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "getAutoSwitch e = " + e);
        }
        return isOpen;
    }

    private void setAutoSwitch(int widgetId, boolean isOpen) {
        try {
            String openValue = "";
            if (isOpen) {
                openValue = "open";
            } else {
                openValue = "close";
            }
            mWidgetIDAllocator.setWidgetParam(WidgetConstant.getAutoSwitchOpenKey(widgetId), openValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "setAutoSwitch e = " + e);
        }
    }

    /**
     * Returns 0 when nothing is stored, the value does not parse, or the call fails; callers read
     * 0 as no saved time.
     */
    private long getSwitchTime(int widgetId) {
        String switchTime = "";
        try {
            switchTime = mWidgetIDAllocator.getWidgetParam(WidgetConstant.getSwitchTimeKey(widgetId));
        } catch (Exception e) {
            LogUtil.e(TAG, "getSwitchTime e = " + e);
        }
        long time = 0l;
        if (!TextUtils.isEmpty(switchTime)) {
            try {
                time = Long.valueOf(switchTime);
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "getSwitchTime e = " + e);
            }
        }
        return time;
    }

    private void setSwitchTime(int widgetId, long time) {
        try {
            mWidgetIDAllocator.setWidgetParam(WidgetConstant.getSwitchTimeKey(widgetId), String.valueOf(time));
        } catch (Exception e) {
            LogUtil.e(TAG, "setSwitchTime e = " + e);
        }
    }

    /**
     * Only an explicit "close" turns recommendations off; a missing value or a failed call keeps
     * them on.
     */
    private boolean isRecommendOpen(int widgetId) {
        boolean isOpen = true;
        try {
            String openValue = mWidgetIDAllocator.getWidgetParam(WidgetConstant.getRecommendOpenKey(widgetId));
            if ("close".equals(openValue)) {
                isOpen = false;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isRecommendOpen e = " + e);
        }
        return isOpen;
    }

    private void setRecommendOpen(int widgetId, boolean isOpen) {
        try {
            String openValue = "";
            if (isOpen) {
                openValue = "open";
            } else {
                openValue = "close";
            }
            mWidgetIDAllocator.setWidgetParam(WidgetConstant.getRecommendOpenKey(widgetId), openValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "setRecommendOpen e = " + e);
        }
    }

    //获取切换时间
    private int getTakeTurnsTime(int widgetId) {
        // Returns the turn time in seconds, falling back to 300 when the value is missing or not
        // an integer.
        String takeTurnsTime = "";
        try {
            takeTurnsTime = mWidgetIDAllocator.getWidgetParam(WidgetConstant.getWidgetTakeTurnsTimeKey(widgetId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        int time = TAKE_TURNS_TIME;
        if (!TextUtils.isEmpty(takeTurnsTime)) {
            try {
                time = Integer.valueOf(takeTurnsTime);
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, "getTakeTurnsTime e = " + e);
            }
        }
        return time;
    }

    private void setTakeTurnsTime(int widgetId, int time) {
        try {
            mWidgetIDAllocator.setWidgetParam(WidgetConstant.getWidgetTakeTurnsTimeKey(widgetId), String.valueOf(time));
        } catch (Exception e) {
            LogUtil.e(TAG, "setTakeTurnsTime e = " + e);
        }
    }

    /**
     * Builds the carousel list off the main thread. The result is applied on the main thread in
     * onPostExecute, while mWidgetCover, mCurIndex, mShowDefault and mNeedQuery are written during
     * the background work.
     */
    class QueryCursorTask extends AsyncTask<ArrayList<ItemData>, Void, ArrayList<ItemData>> {

        boolean isFirst;

        /**
         * Drawing typechoose here means every description built by this task uses the same
         * variant.
         */
        public QueryCursorTask(boolean isFirst) {
            this.isFirst = isFirst;
            typechoose = new Random().nextInt(4);
        }

        /**
         * Two passes over the provider rows: this widget's custom pictures first, then
         * recommendations. The result is custom pictures, then recommendations or samples, or null
         * on a MediaStore error.
         */
        @Override
        protected ArrayList<ItemData> doInBackground(ArrayList<ItemData>... params) {
            Cursor cursor = null;
            ArrayList<ItemData> definedList = new ArrayList<>();
            ArrayList<ItemData> restList = new ArrayList<>();
            ArrayList<Integer> imageIdList = new ArrayList<>();
            ArrayList<WidgetItem> widgetItemList = new ArrayList<>();
            LogUtil.d(TAG, "doInBackground mWidgetId=" + mWidgetId + " mWidgetCover =" + mWidgetCover);

            ContentResolver resolver = mContext.getContentResolver();
            // The selection returns this widget's rows of type 10000 plus every row of any other
            // type, whatever widget it belongs to.
            try {
                // 查询本widget自定义的图片(type 10000)以及所有推荐图片
                cursor = resolver.query(
                        CONTENT_URI,
                        null, "(widget_id = ? AND type = ?) OR type != ?", new String[]{String.valueOf(mWidgetId), "10000", "10000"}, null);
                if (null != cursor && cursor.getCount() > 0) {
                    int imageId, widgetid;
                    String type_s;
                    while (cursor.moveToNext()) {
                        imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
                        type_s = cursor.getString(cursor.getColumnIndex("type"));
                        widgetid = cursor.getInt(cursor.getColumnIndex("widget_id"));
                        int aiRegionCol = cursor.getColumnIndex("ai_region");
                        String aiRegion = "";
                        // Older tables may lack the ai_region column; it then defaults to "".
                        if (aiRegionCol >= 0) {
                            aiRegion = cursor.getString(aiRegionCol);
                        }
                        widgetItemList.add(new WidgetItem(imageId, type_s, widgetid, aiRegion));
                        imageIdList.add(imageId);

                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "QueryCursorTask Cursor  e= " + e);
            } finally {
                Utils.closeSilently(cursor);
            }
            // One batched MediaStore query resolves every collected id.
            ArrayMap<Integer, MediaData> mediaDataList = getMediaDataList(imageIdList);
            ArrayList<WidgetItem> restImageList = new ArrayList<>();
            // From here imageIdList serves as the set of ids already added, to skip duplicate
            // rows.
            imageIdList.clear();
            // A null map means the query failed. mNeedQuery makes onWidgetActive retry, and null
            // tells onPostExecute to keep the current list.
            if (mediaDataList == null) {
                LogUtil.d(TAG, "database error");
                mNeedQuery = true;
                return null;
            }
            MediaData mediaData;
            for (WidgetItem item : widgetItemList) {
                if (imageIdList.contains(item.imageID)) {
                    continue;
                }
                mediaData = mediaDataList.get(item.imageID);
                if (mediaData == null) {
                    LogUtil.e(TAG, "mediaDataList mediaData is null id = " + item.imageID);
                    continue;
                }
                // Rows of this widget with type 10000 become custom items whose crop comes from
                // ai_region; all other rows wait for the recommendation pass.
                if (item.widgetid == mWidgetId && TextUtils.equals("10000", item.type_s)) {
                    ItemData recommendItem = new ItemData();
                    recommendItem.picType = 0;
                    recommendItem.imageID = mediaData.id;
                    recommendItem.filePath = mediaData.filePath;
                    recommendItem.rotation = mediaData.rotation;
                    recommendItem.year = "";
                    recommendItem.date = "";
                    recommendItem.rectF = GalleryWidgetUtils.convertStr2Rect(item.aiRegion, WidgetConstant.getWidgetRateWH(mWidgetType), mediaData.width,
                            mediaData.height, mediaData.rotation);
                    LogUtil.d(TAG, "aiRegion = " + recommendItem.rectF + " filePath = " + mediaData.filePath);
                    recommendItem.isDefine = true;
                    definedList.add(recommendItem);
                    imageIdList.add(mediaData.id);
                } else {
                    restImageList.add(item);
                }
            }
            // With no custom items the status is cleared. The first time custom items appear, the
            // status becomes "define" and the first custom item becomes the cover, so newly chosen
            // photos show immediately.
            if (definedList.size() == 0) {
                setSelfDefineStatus(mWidgetId, "");
            } else {
                String status = getSelfDefineStatus(mWidgetId);
                if (status == null || "define".equals(status)) {
                    //do nothing
                } else {
                    setSelfDefineStatus(mWidgetId, "define");
                    mWidgetCover = definedList.get(0).filePath;
                    setWidgetCover(mWidgetId, definedList.get(0));
                }
            }
            LogUtil.d(TAG, "mWidgetOrder = " + mWidgetOrder);
            // change=true prunes saved order ids whose pictures are gone and saves the shortened
            // order.
            definedList = updateOrder(definedList, mWidgetOrder, true);
            LogUtil.d(TAG, "define id list = " + imageIdList.toString());
            // The duplicate check restarts for the recommendation pass.
            imageIdList.clear();
            ArrayList<ItemData> recommendList = new ArrayList<>();
            for (WidgetItem item : restImageList) {
                if (imageIdList.contains(item.imageID)) {
                    continue;
                }
                mediaData = mediaDataList.get(item.imageID);
                if (mediaData == null) {
                    LogUtil.e(TAG, "restDataList mediaData is null id = " + item.imageID);
                    continue;
                }
                if (TextUtils.equals("10000", item.type_s)) {
                    continue;
                }
                imageIdList.add(mediaData.id);
                PointF realImageSize = WidgetConstant.getWidgetRateWH(mWidgetType);
                // Keeps only pictures that pass Utils.filterSize against the widget's aspect ratio
                // and WIDGET_RECOMMEND_SHOW_LIMIT, using the rotated size.
                if (Utils.filterSize(realImageSize.x, realImageSize.y, WidgetConstant.WIDGET_RECOMMEND_SHOW_LIMIT, mediaData.width,
                        mediaData.height, mediaData.rotation)) {
                    ItemData recommendItem = new ItemData();
                    recommendItem.picType = 1;
                    recommendItem.imageID = mediaData.id;
                    recommendItem.filePath = mediaData.filePath;
                    recommendItem.rotation = mediaData.rotation;
                    String[] date = readPicTime(mediaData.dataTaken, mediaData.modified);
                    //type_s 为12或13时显示年月日
                    if (TextUtils.equals(item.type_s, "12") ||
                            TextUtils.equals(item.type_s, "13")) {
                        recommendItem.year = date[0];
                        recommendItem.date = date[0] + "/" + date[1] + "/" + date[2];
                    } else {
                        recommendItem.year = "";
                        recommendItem.date = "";
                    }
                    // The text depends on the random variant, the row type, and the picture's year
                    // and month.
                    recommendItem.description = TextManagerUtil.getTypeName(mContext, typechoose, item.type_s, date[0], date[1]);
                    recommendItem.rectF = GalleryWidgetUtils.convertStr2Rect(item.aiRegion, WidgetConstant.getWidgetRateWH(mWidgetType), mediaData.width,
                            mediaData.height, mediaData.rotation);
                    LogUtil.d(TAG, "aiRegion = " + recommendItem.rectF + " filePath = " + mediaData.filePath);
                    recommendList.add(recommendItem);
                }
            }
            LogUtil.d(TAG, "Recommend id list = " + imageIdList.toString());
            // With recommendations on and nothing at all found, samples are shown and mShowDefault
            // is set. Otherwise recommendations follow the custom items. With recommendations off,
            // only custom items remain.
            if (mIsRecommendShow) {
                if (recommendList.size() == 0 && definedList.size() == 0) {
                    recommendList = getDefaultSample();
                    if (recommendList.size() > 0) {
                        definedList.addAll(recommendList);
                        mShowDefault = true;
                    }
                } else {
                    definedList.addAll(recommendList);
                    mShowDefault = false;
                }
            } else {
                mShowDefault = false;
            }
            // An empty result clears both the in-memory and the saved cover. Otherwise the cover
            // is kept if still present, or else the first item becomes the cover at index 0.
            if (definedList.size() == 0) {
                mWidgetCover = "";
                setWidgetCover(mWidgetId, null);
            } else {
                if (findCover(definedList, mWidgetCover) == false) {
                    mWidgetCover = definedList.get(0).filePath;
                    mCurIndex = 0;
                    setWidgetCover(mWidgetId, definedList.get(0));
                } else {
                    mCurIndex = findIndex(definedList, mWidgetCover);
                }

                // The intro animation runs only while the saved marker is empty; it is written at
                // once, so later tasks see it and play nothing.
                if (isFirst) {
                    String exampleAnimShow = getExampleAnimShow(mWidgetId);
                    if (TextUtils.isEmpty(exampleAnimShow)) {
                        setExampleAnimShow(mWidgetId);
                    } else {
                        isFirst = false;
                    }
                }
                LogUtil.d(TAG, "list size = " + definedList.size() + " mShowDefault = " + mShowDefault + " mCurIndex = " + mCurIndex + " mWidgetCover = " + mWidgetCover + " mWidgetId = " + mWidgetId + " isFirst = " + isFirst);
            }
            return definedList;
        }

        /**
         * A null result leaves the old list and mNeedQuery untouched. An empty result falls back
         * to samples even when recommendations are off. mImageIdMap is rebuilt only from a
         * non-empty result.
         */
        @Override
        protected void onPostExecute(ArrayList<ItemData> list) {
            super.onPostExecute(list);
            if (list == null) {
                LogUtil.d(TAG, "database error,dont need to handle data");
                return;
            }
            mNeedQuery = false;

            if (list != null && list.size() > 0) {
                mListItems = list;
                HashMap<String, String> imageidMap = new HashMap<>();
                for (int i = 0; i < mListItems.size(); i++) {
                    imageidMap.put("" + mListItems.get(i).imageID, "");
                }
                mImageIdMap = imageidMap;
            } else {
                mListItems.clear();
                mListItems = getDefaultSample();
            }
            // mCurIndex was computed in the background to match this list.
            mWidgetView.setData(mListItems, mCurIndex);
            if (isFirst) {
                mWidgetView.setInitAnim();
            }
            // Reapplies the stored colour, then resumes the auto-switch countdown now that the
            // list is ready.
            setAppNameColor(mContext, mWidgetColor);
            checkAutoSwitch();
        }
    }

    /**
     * One provider row: the image id, its type string, its owning widget id and its optional AI
     * crop region.
     */
    class WidgetItem {
        int imageID;
        String type_s;
        int widgetid;
        String aiRegion;

        public WidgetItem(int imageID, String type_s, int widgetid, String aiRegion) {
            this.imageID = imageID;
            this.type_s = type_s;
            this.widgetid = widgetid;
            this.aiRegion = aiRegion;
        }
    }

    /**
     * One MediaStore row; dataTaken is in milliseconds and modified in seconds.
     */
    class MediaData {
        int id;
        String filePath;
        int rotation;
        long dataTaken;
        long modified;
        int width;
        int height;
    }

    /**
     * When the gallery package or the widget package is replaced or its data cleared, a full
     * requery runs with isFirst=true; the intro animation replays only if its saved marker is
     * gone.
     */
    private class ApkStatusBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "ApkStatusBroadcast onReceive intent:" + intent);
            String action = intent.getAction();
            if (TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action) || TextUtils.equals(Intent.ACTION_PACKAGE_DATA_CLEARED, action)) {
                Uri data = intent.getData();
                if (data == null) {
                    return;
                }
                String app = data.getSchemeSpecificPart();
                LogUtil.i(TAG, "onReceive sysBroadcast appName:" + app);
                if (TextUtils.equals(WidgetConstant.GALLERY_PKG_NAME, app) || TextUtils.equals(WidgetConstant.GALLERY_WIDGET_PKG_NAME, app)) {
                    new QueryCursorTask(true).execute();
                }
            }
        }
    }

}
