/*
 * Stand-in for androidx.core's FileProvider, which no registry reachable here serves. It holds the
 * one member the app calls, getUriForFile, and serves the files it hands out as the provider that
 * the manifest declares. Roots come from the provider's android.support.FILE_PROVIDER_PATHS
 * meta-data; files-path and cache-path are read.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static Map<String, File> roots(Context context, String authority) throws IOException {
        final PackageManager manager = context.getPackageManager();
        final ProviderInfo info = manager.resolveContentProvider(authority,
            PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        final Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser parser = info.loadXmlMetaData(manager,
            "android.support.FILE_PROVIDER_PATHS")) {
            if (parser == null) throw new IllegalArgumentException("No FILE_PROVIDER_PATHS");
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT;
                 event = parser.next()) {
                if (event != XmlResourceParser.START_TAG) continue;
                // Only files-path and cache-path are read here; androidx's FileProvider also maps
                // external-path and its other external tags.
                final File base = "files-path".equals(parser.getName()) ? context.getFilesDir() :
                    "cache-path".equals(parser.getName()) ? context.getCacheDir() : null;
                if (base == null) continue;
                final String path = parser.getAttributeValue(null, "path");
                roots.put(parser.getAttributeValue(null, "name"),
                    new File(base, path == null ? "" : path).getCanonicalFile());
            }
        } catch (org.xmlpull.v1.XmlPullParserException exception) {
            throw new IOException(exception);
        }
        return roots;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            final String path = file.getCanonicalPath();
            // The first matching root in declaration order wins here; androidx picks the longest
            // matching root.
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                final String rootPath = root.getValue().getPath();
                if (path.startsWith(rootPath + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey())
                        .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                        .build();
                }
            }
        } catch (IOException exception) {
            throw new IllegalArgumentException("Failed to resolve " + file, exception);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            final File root = roots(getContext(), uri.getAuthority())
                .get(uri.getPathSegments().get(0));
            final File file = new File(root,
                uri.getPath().substring(uri.getPathSegments().get(0).length() + 2))
                .getCanonicalFile();
            if (file.getPath().startsWith(root.getPath() + File.separator)) return file;
        } catch (IOException | RuntimeException ignored) {}
        throw new FileNotFoundException("No shared file for " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opened read-only whatever mode asks; androidx honours the mode.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        final String name = uri.getLastPathSegment();
        final String type = name == null ? null : MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public boolean onCreate() { return true; }

    /**
     * Returns null here; androidx answers with a cursor of display name and size.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    /**
     * Nothing is deleted here; androidx deletes the file.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
