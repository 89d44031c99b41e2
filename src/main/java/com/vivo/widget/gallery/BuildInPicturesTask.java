/*
 * Copies a few sample pictures from raw resources into a hidden folder under the shared Pictures
 * directory, off the main thread, and exposes them as FileProvider content URIs. A static
 * initializer picks one of two resource and rectangle sets from the device model and a system
 * property. checkBuildInPicturesStatus starts CheckingTask, which runs doChecking: it creates the
 * folder, adds a .nomedia file, then copies each missing picture through a .tmp file and a rename.
 * If any picture was newly written, it notifies GalleryWidgetUtils.
 */
package com.vivo.widget.gallery;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.vivo.widget.gallery.utils.LogUtil;
import com.vivo.widget.gallery.utils.ReflectWrapper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BuildInPicturesTask {
    private static final String TAG = "BuildInPicturesTask";

    /**
     * Filled lazily by getBuildInFileDir, and null until that method is first called.
     */
    public static String BUILD_IN_RES_TARGET_PATH;
    public static final String DST_JPG_NAME_PREFIX = "sample_";
    public static final String DST_JPG_NAME_SUFFIX = ".webp";
    /**
     * The array position is the index used in the destination file name, so reordering entries
     * renames the files.
     */
    private static final int[] BUILD_IN_RES_ID = {
            R.raw.sample_1,
            R.raw.sample_2,
            R.raw.sample_3
    };
    private static final int[] BUILD_IN_RES_ID_BMW = {
            R.raw.sample_bmw_1,
            R.raw.sample_2,
            R.raw.sample_3
    };
    /**
     * Parallel by index to the resource arrays. Each entry holds one group of four comma-separated
     * numbers, or two groups joined by ':'.
     */
    private static final String[] RES_FOCUS_RECT = {
            "0,0,1000,1000",
            "0,0,1000,1000",
            "0,0,1000,1000"
    };
    private static final String[] RES_FOCUS_RECT_BMW = {
            "0,0,1000,1000",
            "0,0,1000,1000:31,80,895,473",
            "0,0,1000,1000:0,273,1000,727"
    };
    private static final String VERSION = "1";

    /**
     * These four values are set once in the static initializer below, before any method of the
     * class runs.
     */
    public static boolean sSupportSwitch = false;
    public static boolean sBMW = false;
    public static int[] sRES_ID;
    public static String[] sRES_RECT;

    static {
        String model = BuildInPicturesTask.getModel();
        // sBMW is checked only when this model prefix matches, so every other model uses the
        // default arrays.
        sSupportSwitch = model.startsWith("PD2049");
        if (sSupportSwitch) {
            sBMW = "CT-BMW".equals(ReflectWrapper.getStaticValue("android.os.SystemProperties", "get", "ro.product.customize.comercial"));
        }

        sRES_ID = sBMW ? BUILD_IN_RES_ID_BMW : BUILD_IN_RES_ID;
        sRES_RECT = sBMW ? RES_FOCUS_RECT_BMW : RES_FOCUS_RECT;
    }

    public static String getModel() {
        // Passes "unknown" as the second argument of the reflective SystemProperties "get" call.
        String model = (String) ReflectWrapper.getStaticValue("android.os.SystemProperties", "get", "ro.vivo.product.model", "unknown");
        LogUtil.d(TAG, "getModel model = " + model);
        return model;
    }

    /**
     * The index is zero-based. With targetPath "/d" and index 0 the result is
     * "/d/sample_0_1.webp", or "/d/sample_0_bmw_1.webp" when sBMW is set, so the two sets never
     * share a file name.
     */
    public static String getDstFilePath(String targetPath, int index) {
        if (sBMW) {
            return new StringBuilder(targetPath).append("/").append(DST_JPG_NAME_PREFIX).append(index).append("_bmw_1").append(DST_JPG_NAME_SUFFIX).toString();
        } else {
            return new StringBuilder(targetPath).append("/").append(DST_JPG_NAME_PREFIX).append(index).append("_1").append(DST_JPG_NAME_SUFFIX).toString();
        }
    }

    public static void checkBuildInPicturesStatus(Context context) {
        LogUtil.d(TAG, "checkBuildInPicturesStatus");
        // Each call starts a new task. Existing files are skipped, so repeated calls only redo the
        // existence checks.
        new CheckingTask(context).execute();
    }

    private static class CheckingTask extends AsyncTask<Object, Object, Object> {

        /**
         * A weak reference keeps the task from holding the Context alive. If the Context has been
         * collected, the check is skipped.
         */
        private WeakReference<Context> mContextR;

        public CheckingTask(Context context) {
            this.mContextR = new WeakReference<>(context);
        }

        @Override
        protected Object doInBackground(Object... objects) {
            final long start = System.currentTimeMillis();
            Context context = mContextR.get();
            if (context != null) {
                doChecking(context);
            }
            final long end = System.currentTimeMillis();
            LogUtil.d(TAG, "doChecking cost " + (end - start) + "ms");
            return null;
        }
    }

    public static String getBuildInFileDir(Context context) {
        if (BUILD_IN_RES_TARGET_PATH == null) {
            // The leading '.' hides the folder. The package-name hash is an int, so the name may
            // contain a '-'. The path is computed once per process and then reused.
            BUILD_IN_RES_TARGET_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/." + context.getPackageName().hashCode();
        }

        return BUILD_IN_RES_TARGET_PATH;
    }

    private static void doChecking(Context context) {
        final String BUILD_IN_FILE_SHOW_PATH = getBuildInFileDir(context);

        // 1. target directory
        boolean operationSuccess = true;
        // Becomes true only when at least one picture is newly renamed into place. Pictures that
        // already existed do not count.
        boolean picturesReady = false;
        {
            File targetDir = new File(BUILD_IN_FILE_SHOW_PATH);
            boolean existed = targetDir.exists();
            LogUtil.d(TAG, "doChecking #1 [" + BUILD_IN_FILE_SHOW_PATH + "]->" + existed);
            if (!existed) {
                operationSuccess = createDirs(targetDir);
            }
            LogUtil.d(TAG, "doChecking #2 operationSuccess=" + operationSuccess);
            // Without the folder nothing else can be written, so the whole check stops here.
            if (!operationSuccess) {
                return;
            }
        }

        // 2. .nomedia file
        {
            // A .nomedia file tells Android media scanners not to index this folder. Failing to
            // create it also stops the check.
            File nomediaFile = new File(BUILD_IN_FILE_SHOW_PATH + "/.nomedia");
            boolean existed = nomediaFile.exists();
            LogUtil.d(TAG, "doChecking #3 [" + BUILD_IN_FILE_SHOW_PATH + "/.nomedia" + "]->" + existed);
            if (!existed) {
                operationSuccess = createFile(nomediaFile);
            }
            LogUtil.d(TAG, "doChecking #4 operationSuccess=" + operationSuccess);
            if (!operationSuccess) {
                return;
            }
        }

        // 3. sample picture files, copied from raw resources
        final int[] resids = sRES_ID;
        // One 8 KB buffer is reused for every copy in the loop.
        byte[] buff = new byte[8192];
        for (int i = 0, len = resids.length; i < len; i++) {
            FileOutputStream os = null;
            InputStream is = null;
            try {
                String filePath = getDstFilePath(BUILD_IN_FILE_SHOW_PATH, i);
                File targetFile = new File(filePath);
                boolean exist = targetFile.exists();
                LogUtil.d(TAG, "doChecking [" + (i + 1) + "/" + len + "] existed=" + exist + " path = " + filePath);
                // Starts as whether the file already exists, and is set to true again only after a
                // successful rename. Here it is used only for logging.
                operationSuccess = exist;
                if (!exist) {
                    is = context.getResources().openRawResource(resids[i]);
                    if (is != null) {
                        // Writing to a .tmp file and then renaming means a partly written copy
                        // never appears under the final name. A .tmp file left by an interrupted
                        // run is deleted first.
                        File targetFileTmp = new File(filePath + ".tmp");
                        if (targetFileTmp.exists()) {
                            targetFileTmp.delete();
                        }
                        os = new FileOutputStream(targetFileTmp);
                        int readbyte;
                        while ((readbyte = is.read(buff)) != -1) {
                            os.write(buff, 0, readbyte);
                        }
                        os.flush();
                        // The streams are closed before the rename so all data is written and the
                        // file is released. The closeSilently calls in the finally block then
                        // catch anything a second close throws.
                        os.close();
                        is.close();
                        boolean res1 = targetFileTmp.renameTo(targetFile);
                        LogUtil.d(TAG, "renameTo res = " + res1);
                        if (res1) {
                            picturesReady = true;
                            operationSuccess = true;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one picture is logged, and the loop moves on to the next index.
                LogUtil.e(TAG, "doChecking [" + (i + 1) + "/" + len + "] exception=" + e);
            } finally {
                closeSilently(is);
                closeSilently(os);
                LogUtil.d(TAG, "doChecking [" + (i + 1) + "/" + len + "] operationSuccess=" + operationSuccess);
            }
        }

        if (picturesReady) {
            // Only newly written pictures trigger the notification, so a run where all files
            // already exist stays silent.
            GalleryWidgetUtils.updateSampleReady(context);
        }
    }

    /**
     * Returns false for null or on any exception. Callers reach this only when the folder does not
     * exist.
     */
    private static boolean createDirs(File targetDir) {
        if (targetDir == null) {
            return false;
        }

        try {
            return targetDir.mkdirs();
        } catch (Exception e) {
            LogUtil.e(TAG, "createDirs exception=" + e);
            return false;
        }
    }

    /**
     * createNewFile returns false if the file already exists. Exceptions are turned into false.
     */
    private static boolean createFile(File targetFile) {
        if (targetFile == null) {
            return false;
        }

        try {
            return targetFile.createNewFile();
        } catch (Exception e) {
            LogUtil.e(TAG, "createFile exception=" + e);
            return false;
        }
    }

    /**
     * Close errors, including any Throwable, are logged and not rethrown, so cleanup never masks
     * the result of the copy.
     */
    private static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable t) {
            LogUtil.e(TAG, "closeSilently fail", t);
        }
    }

    /**
     * Builds URIs for the expected file names using the length of BUILD_IN_RES_ID, which is three,
     * the same as the other set. The authority is the package name plus ".provider". Paths that
     * fail to convert are skipped, so the list may hold fewer than three URIs.
     */
    public static ArrayList<String> getBuildInPicUris(Context context) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < BUILD_IN_RES_ID.length; i++) {
            String dstFilePath = getDstFilePath(getBuildInFileDir(context), i);
            Uri uri = null;
            try {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(dstFilePath));
            } catch (Exception e) {
                LogUtil.e(TAG, "getUriForFile fail", e);
            }
            if (uri != null) {
                result.add(uri.toString());
            }
        }
        return result;
    }

    /**
     * Returns null when FileProvider cannot map the path.
     */
    public static Uri getBuildInPicUri(Context context, String filePath) {
        Uri uri = null;
        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
        } catch (Exception e) {
            LogUtil.e(TAG, "getUriForFile fail", e);
        }
        return uri;
    }
}
