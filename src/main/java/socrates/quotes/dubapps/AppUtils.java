package socrates.quotes.dubapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public final class AppUtils {
    private static final int MAX_REDIRECTS = 5;

    private AppUtils() {
    }

    /**
     * Told the size first, then the bytes read so far. publishProgress returns true to stop the
     * transfer. getBufferSize is the number of bytes between two progress reports.
     */
    public interface ProgressListener {
        int getBufferSize();

        boolean publishProgress(long bytesRead);

        void setTotalBytes(long bytes);
    }

    /**
     * Opens and connects an HTTP(S) connection. Redirects between http and https, which
     * HttpURLConnection does not follow by itself, are followed here.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectMs, int readMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null || redirects >= MAX_REDIRECTS) return connection;
            connection.disconnect();
            target = new URL(target, location);
        }
    }

    /**
     * True when the response's content type, without parameters, is one of types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Copies the response body to file, through file + ".part", which replaces file only when the
     * body is complete. The listener gets the size first (0 = unknown), then the progress. When
     * publishProgress returns true the copy stops and file is left as it was. The connection is
     * closed either way.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        listener.setTotalBytes(Math.max(0, connection.getContentLength()));
        File temp = new File(file.getPath() + ".part");
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long step = listener.getBufferSize();
            long bytesRead = 0;
            long reported = 0;
            boolean stopped = false;
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytesRead += count;
                if (bytesRead - reported >= step) {
                    reported = bytesRead;
                    stopped = listener.publishProgress(bytesRead);
                }
            }
            if (!stopped && reported != bytesRead) stopped = listener.publishProgress(bytesRead);
            out.close();
            out = null;
            if (!stopped) {
                if (!temp.renameTo(file)) throw new IOException("Unable to write " + file.getPath());
                complete = true;
            }
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
            connection.disconnect();
            if (!complete) temp.delete();
        }
    }

    /**
     * The text of a title resource, or "" for -1.
     */
    public static String getActivityTitle(Context context, int titleId) {
        return titleId > 0 ? context.getString(titleId) : "";
    }

    /**
     * The label resource of the activity, or -1 when it has none.
     */
    public static int getActivityTitleId(Activity activity) {
        return getLabelId(activity, activity.getComponentName());
    }

    /**
     * The label resource (the section title) of the activity className, or -1.
     */
    public static int getActivityId(Context context, String className) {
        return getLabelId(context, new ComponentName(context.getPackageName(), className));
    }

    /**
     * The text of a label resource from getActivityId, or "" for -1.
     */
    public static String getActivityLabel(Context context, int labelId) {
        return getActivityTitle(context, labelId);
    }

    /**
     * The string resource of the application label, for getAppName; 0 when the label is not a
     * resource.
     */
    public static int getThemeIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The application label.
     */
    public static String getAppName(Context context, int labelId) {
        if (labelId > 0) return context.getString(labelId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private static int getLabelId(Context context, ComponentName component) {
        try {
            int labelId = context.getPackageManager().getActivityInfo(component, 0).labelRes;
            return labelId != 0 ? labelId : -1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
