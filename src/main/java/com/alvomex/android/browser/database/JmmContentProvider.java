/*
 * Exposes the document table read-only through content URIs for the Android search framework. A
 * static UriMatcher gives each path a code: 0 for the dictionary list, 1 for a single dictionary
 * item, 2 for suggestion queries and 3 for shortcut refreshes, and both getType and query switch
 * on these codes. onCreate builds the shared DocumentDatabase, which query reaches through
 * getInstance. Search codes go to searchByTitle and id codes go to getDocumentById. Insert, update
 * and delete always throw UnsupportedOperationException.
 */
package com.alvomex.android.browser.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content provider for the document dictionary and the search suggestions.
 */
public class JmmContentProvider extends ContentProvider {
    
    /** The authority. */
    public static String authority = "com.alvomex.android.browser.database.JmmContentProvider";

    /**
     * The Uri of the dictionary table.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + authority + "/dictionary");
    
    /**
     * By using a UriMatcher the query can be categorized
     */
    private static final UriMatcher URI_MATCHER;
    
    static {
        // Unmatched URIs get NO_MATCH and fall to the default branches, which throw. In these
        // patterns "#" matches a numeric segment and "*" matches any text. The suggestion and
        // shortcut paths are registered with and without a trailing segment so both forms get the
        // same code.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(authority,
                "dictionary",
                0);
        URI_MATCHER.addURI(authority,
                "dictionary/#",
                1);
        URI_MATCHER.addURI(authority,
                "search_suggest_query",
                2);
        URI_MATCHER.addURI(authority,
                "search_suggest_query/*",
                2);
        URI_MATCHER.addURI(authority,
                "search_suggest_shortcut",
                3);
        URI_MATCHER.addURI(authority,
                "search_suggest_shortcut/*",
                3);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        String qType = null;
        switch (URI_MATCHER.match(uri)) {
        case 0:
            // Code 0 returns the MIME type for a set of rows, and code 1 the type for a single
            // row.
            qType = "vnd.android.cursor.dir/vnd.alvomex.android.searchabledict";
            break;
        case 1:
            qType = "vnd.android.cursor.item/vnd.alvomex.android.searchabledict";
            break;
        case 2:
            qType = SearchManager.SUGGEST_MIME_TYPE;
            break;
        case 3:
            qType = SearchManager.SHORTCUT_MIME_TYPE;
            break;
        default:
            throw new IllegalArgumentException(
                    "Unknown URL " + uri);
        }
        return qType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Creates the database instance before any query can run; getInstance would otherwise
        // return null.
        DocumentDatabase.init(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri queryUri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        switch (URI_MATCHER.match(queryUri)) {
        case 2:
            // The search text comes from selectionArgs[0], not from the URI path. It is lowercased
            // before the prefix search, and a null result means nothing matched.
            if (selectionArgs!=null) {
                String query = selectionArgs[0].toLowerCase();
                String[] queryProjection = {"_id",
                        "app_title",
                        "url_path",
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
                };
                cursor = DocumentDatabase.getInstance().searchByTitle(query, queryProjection);
            } else {
                throw new IllegalArgumentException(
                        "selectionArgs must be provided for the Uri: "+queryUri);
            }
            break;
        case 3:
            // The last path segment is passed as the document id, which the projection map returns
            // as the shortcut id.
            String idShortcut = queryUri.getLastPathSegment();
            String[] shortcutProjection = {"_id",
                    "app_title",
                    "url_path",
                    SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
            };
            cursor = DocumentDatabase.getInstance().getDocumentById(idShortcut, shortcutProjection);
            break;
        // Works like the suggestion query but without the intent data id column.
        case 0:
            if (selectionArgs!=null) {
                String query = selectionArgs[0].toLowerCase();
                String[] queryProjection = {"_id",
                        "app_title",
                        "url_path"};
                cursor = DocumentDatabase.getInstance().searchByTitle(query, queryProjection);
            } else {
                throw new IllegalArgumentException(
                        "selectionArgs must be provided for the Uri: "+queryUri);
            }
            break;
        case 1:
            // For "dictionary/7", the segment "7" selects that document. Its title and path come
            // back under the suggestion text column names from the projection map.
            String idItem = queryUri.getLastPathSegment();
            String[] itemProjection = {"app_title",
                            "url_path"};
            cursor = DocumentDatabase.getInstance().getDocumentById(idItem, itemProjection);
            break;
        default:
            throw new IllegalArgumentException(
                    "Unknown Uri: " + queryUri);
        }
        // The cursor may be null when nothing matched; a non-null cursor must be closed by the
        // caller.
        return cursor;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection,
           String[] selectionArgs) {
       throw new UnsupportedOperationException();
   }    
}
