/*
 * Stores documents, their named resources and temporary data blobs in one SQLite database, in
 * three tables: JMMDOCS, JMMDOCSRES and JMMTEMPDOCS, with the last two linked to a document by
 * doc_id. One shared instance is built by init from a Context and handed out by getInstance, which
 * returns null until init has run. A document row is created or found by url_path in
 * findOrInsertDocument, and later calls update its metadata, blobs and gotten type by its numeric
 * id. The title search and id lookup go through queryDocuments, which renames columns with
 * PROJECTION_MAP for search suggestions and returns only cursors that hold a row.
 */
package com.alvomex.android.browser.database;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Shared access to the document database.
 */
public final class DocumentDatabase {
    /**
     * Built once in the constructor; every method opens its readable or writable database through
     * this helper.
     */
    private DocumentDatabaseHelper dbHelper; // Database open/upgrade helper
    /**
     * Set only by init and never cleared here, so it stays null until init is called.
     */
    private static DocumentDatabase instance = null;

    //  This HashMap is used to provide alternate table field names
    private static final HashMap PROJECTION_MAP;
    static {
        // Keys are the column names callers of getDocumentById and searchByTitle pass in, and
        // values are the SQL expressions selected instead. For example, asking for "app_title"
        // selects "app_title AS suggest_text_1". The id column is also exposed as _id, the name
        // Android cursor adapters and search suggestions expect.
        PROJECTION_MAP = new HashMap();
        PROJECTION_MAP.put("app_title",
                "app_title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        PROJECTION_MAP.put("url_path",
                "url_path AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        PROJECTION_MAP.put("_id",
                "id AS _id");
        // The intent data id and the shortcut id both alias the id column, so each suggestion row
        // carries the document id.
        PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "id AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        );
        PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                "id AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
        );
    }
    

    // This class constructor cannot be invoked. Only referenced
    // (use .getInstance) and created through .init
    private DocumentDatabase(Context ctx)
    {
        // The database file name is fixed, so every instance opens the same file.
        dbHelper = new DocumentDatabaseHelper(ctx, "jmdocsdatabase.sqlite3");
    }

    /**
     * Returns a cursor positioned on the first row, or null if nothing matched.
     */
    private Cursor queryDocuments(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("JMMDOCS");
        builder.setProjectionMap(PROJECTION_MAP);
        // The query has no grouping, having clause or sort order, so rows come back in whatever
        // order SQLite returns them.
        Cursor cursor = builder.query(
                dbHelper.getReadableDatabase(), columns, selection, selectionArgs, null,
                null, null);

        // A null cursor and an empty one are both reported as null. The empty cursor is closed
        // here because it is never handed out. A returned cursor belongs to the caller, who must
        // close it.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public static void prepare() {
    }

    /**
     * Creates the shared instance if it does not exist yet.
     */
    public static void init(Context ctx) {
        // Only the first call creates the instance; later calls keep it and ignore their Context.
        if (instance == null) {
            instance = new DocumentDatabase(ctx);
        }
    }

    public static void release()
    {

    }

    public static final DocumentDatabase getInstance() {
        return instance;
    }

    public static boolean isEnabled()
    {
        return true;
    }

    /**
     * Obtain the document ID when queried by the document path (assumed unique).
     * Returns -1 if not found.
     */
    public final int findIdByUrlPath(String aURL) {
        // The path must match exactly.
        Cursor cursor = dbHelper.getReadableDatabase().query(
                "JMMDOCS",
                new String[] {"id"},
                "url_path = ?",
                new String[] {aURL}, null, null, null);
        // -1 means no row has this path. If several rows share it, the first row returned is used.
        int lId = -1;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            lId = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return lId;
    }

    /**
     * Insert a new document into the Database or return the existing document if it
     * is already there. A new document is stored with the given gotten type.
     * Returns the id of the row.
     */
    public final long findOrInsertDocument(String aURL, int aGottenType) {
        SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        Cursor cursor = lDB.query(
                "JMMDOCS",
                new String[] {"id"},
                "url_path = ?",
                new String[] {aURL}, null, null, null);
        long lId;
 
        // An existing row is returned as is; aGottenType is applied only to a newly inserted row.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            lId = cursor.getInt(0);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues cv = new ContentValues();
            cv.put("url_path", aURL);
            cv.put("doc_gotten_type", aGottenType);
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
            lId = lDB.insert("JMMDOCS", null, cv);
        }

        return lId;
    }

    /**
     * Get a cursor to the document database using the id of the document and return the
     * specified columns.
     */
    public final Cursor getDocumentById(String id, String[] aColumns) {

        // The id is bound as a string argument, so the provider can pass a URI path segment
        // straight through.
        String selection = "id = ?"; 
        String[] selectionArgs = {id};

        return queryDocuments(selection, selectionArgs, aColumns);
    }

    public final void setGottenType(int id, int gottenType)
    {
    	SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doc_gotten_type", gottenType);
        // Affects only the row with this id; if none exists, nothing changes.
        lDB.update("JMMDOCS", values, "id = " + id, null);
    }

    public final void updateDocumentMeta(int id,
            int generatedDate, String aMetaData, String aTitle) {
        // The title inside the metadata overrides aTitle. For "<m><appTitle>News</appTitle></m>",
        // the text starts after the opening tag's ten characters and ends at the closing tag,
        // giving "News". If either tag is missing, the caller's aTitle is kept.
        if (aMetaData != null) {
            String groupKeyBeg = "<appTitle>";
            String groupKeyEnd = "</appTitle>";
            int indexBeg, indexEnd;

            indexBeg = aMetaData.indexOf(groupKeyBeg);
            indexEnd = aMetaData.indexOf(groupKeyEnd);
            if ((indexBeg != -1) && (indexEnd != -1)) {
                aTitle = aMetaData.substring(indexBeg + groupKeyBeg.length(), indexEnd);
            }
        }
        ContentValues lVals = new ContentValues();
        // The update time is stored in UTC in "yyyy-MM-dd HH:mm:ss" form, as getDocument reads it.
        DateFormat lFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The time is kept in UTC because getDocument converts it with SQLite's datetime(...,
        // 'localtime') when reading.
        lFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        lVals.put("app_updated_date", lFormatter.format(new Date()));
        lVals.put("app_generated_date", generatedDate);
        // Null metadata or a null title is still written, which clears the stored value.
        lVals.put("doc_meta_data", aMetaData);
        lVals.put("app_title", aTitle);
        SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        lDB.update("JMMDOCS", lVals, "id = " + id, null);
    }
    
    /**
     * fieldName is used directly as the column name, so it must name a JMMDOCS column.
     * getBlobColumn reads the value back by the same name.
     */
    public final void updateDocumentBlob(int id, String fieldName, byte[] data) {
        SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(fieldName, data);
        lDB.update("JMMDOCS", values, "id = " + id, null);
    }
    
    /**
     * Each call adds another row, so a document can collect several blobs until deleteTempData
     * removes them. getTempData reads them back.
     */
    public final void insertTempData(int id, byte[] data) {
        SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doc_id", id);
        values.put("app_temp_data", data);
        lDB.insert("JMMTEMPDOCS", null, values);
    }
    
    /**
     * Returns null when the row is missing or the column holds null.
     */
    public final byte[] getBlobColumn(int id, String fieldName) {
        SQLiteDatabase lDB = dbHelper.getReadableDatabase();
        Cursor cursor = lDB.query(
                "JMMDOCS",
                new String[] {fieldName},
                "id = " + id,
                null, null, null, null);
        byte[] data = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            data = cursor.getBlob(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    public final int[] getDocumentStatus(int id)
    {
        // Index 0 is app_generated_date and index 1 is doc_gotten_type. A missing row leaves both
        // at 0, so it looks the same as a row storing zeros.
        int [] lRet = {0, 0};

        SQLiteDatabase lDB = dbHelper.getReadableDatabase();
 
        Cursor cursor = lDB.query(
                "JMMDOCS",
                new String[] {"app_generated_date",
                              "doc_gotten_type"
                             },
                "id = " + id,
                null, null, null, null);

	    if (cursor != null && cursor.getCount() > 0) {
	        cursor.moveToFirst();
	        lRet[0] = cursor.getInt(0);
	        lRet[1] = cursor.getInt(1);
	    }
	
	    if (cursor != null) {
	        cursor.close();
	    }

        return lRet;
    }

    /**
     * The name is matched with LIKE, so % and _ in resourceName act as wildcards. SQLite's LIKE
     * also ignores ASCII case by default. Returns -1 if no resource matches.
     */
    public final int findResourceId(int id, String resourceName) {
        Cursor cursor = dbHelper.getReadableDatabase().query(
                "JMMDOCSRES",
                new String[] {"id"},
                "doc_id =" + id +" AND "
                                              + "res_name" 
                                              + " LIKE ?",
                new String[] {resourceName}, null, null, null);
        int lId = -1;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            lId = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        return lId;
    }

    public final Cursor searchByTitle(String title, String[] aColumns)
    {
        String selection = null;
        String[] selectionArgs = null;
        // A title of only whitespace leaves the selection null, which returns every document.
        // Otherwise the title is a prefix, so "new" becomes "new%" and matches "News".
        if (!title.trim().equals("")) {
            selection = "app_title LIKE ?";
            selectionArgs = new String[] {title + "%"};
        }
        return queryDocuments(selection, selectionArgs, aColumns);
    }

    /**
     * Returns null unless the row exists and its url_path, download date and update date are all
     * non-empty.
     */
    public final JmmDocInfo getDocument(int id) {
        JmmDocInfo aDocInfo = null;

        SQLiteDatabase lDB = dbHelper.getReadableDatabase();

        Cursor cursor = lDB.query(
                "JMMDOCS",
                new String[] {"id",
            			  "url_path",
            			  "datetime(app_download_date,'localtime')",
            			  "datetime(app_updated_date,'localtime')",
            			  "app_group_id_name",
            			  "app_icon_data",
            			  "doc_gotten_type",
            			  "doc_meta_data",
            			  "app_generated_date"
                             },
                "id = " + id,
                null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int lID = cursor.getInt(0);
            String lPath = cursor.getString(1);
            if (lPath == null || lPath.equals("")) {
                lPath = null;
            } else {
                String lDownloadDate = cursor.getString(2);
                if (lDownloadDate == null || lDownloadDate.equals("")) {
                    lDownloadDate = null;
                } else {
                    String lModDate = cursor.getString(3);
                    if (lModDate == null || lModDate.equals("")) {
                        lModDate = null;
                    } else {
                        aDocInfo = new JmmDocInfo();
                        aDocInfo.id = lID;
                        aDocInfo.path = lPath;
                        aDocInfo.downloadDate = lDownloadDate;
                        aDocInfo.updatedDate = lModDate;
                        // The column numbers follow the order of the selection list: 4 is the
                        // group id, 8 the generated date and 7 the metadata.
                        aDocInfo.groupId = cursor.getInt(4);
                        aDocInfo.generatedDate = cursor.getInt(8);

                        String lDocMetaData = cursor.getString(7);
                        if (lDocMetaData != null && lDocMetaData.length() > 0) {
                            aDocInfo.parseProperties(lDocMetaData);
                        }

                        // A non-empty icon blob is decoded into the thumbnail. BitmapFactory
                        // returns null for bytes it cannot decode.
                        byte[] lIconBlob = cursor.getBlob(5);
                        if (lIconBlob == null) {
                            // no image available
                        } else if (lIconBlob.length > 0){
                            aDocInfo.thumbnail =
                                BitmapFactory.decodeByteArray(lIconBlob, 0, lIconBlob.length);
                        } else {
                            System.out.printf("%s\n",
                                    "No image found.");
                        }
                    }
                }
            }
        } else {
            // It is not included in the base
            System.out.printf("%s\n",
                    "Error while get the content element the doc.");
        }

        if (cursor != null) {
            cursor.close();
        }

        return aDocInfo;
    }

    /**
     * Targets a JMMDOCSRES row by its own id, as returned by insertResource or findResourceId, not
     * by document id.
     */
    public final void updateResourceData(int id, byte[] data) {
        SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("res_data", data);
        lDB.update("JMMDOCSRES", values, "id = " + id, null);
    }

    /**
     * Returns the number of temporary rows removed for the document.
     */
    public final int deleteTempData(int aDocId) {
        SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        return lDB.delete("JMMTEMPDOCS", "doc_id"
                        + " = " + aDocId, null);
    }
    
    /**
     * Nothing checks for an existing name, so the same name can be inserted twice for a document,
     * and findResourceId then returns one of those rows. Returns the new row id, or -1 if the
     * insert failed.
     */
    public final long insertResource(int aDocId, String aResName) {
        SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        long lIns = -1;
        ContentValues values = new ContentValues();
        values.put("doc_id", aDocId);
        values.put("res_name", aResName);
        lIns = lDB.insert("JMMDOCSRES", null, values);
        return lIns;
    }

    /**
     * Removes every resource of the document and returns how many rows were deleted.
     */
    public final int deleteResources(int aDocId) {
        SQLiteDatabase lDB = dbHelper.getWritableDatabase();
        return lDB.delete("JMMDOCSRES", "doc_id"
                + " = " + aDocId, null);
    }

    /**
     * Returns null when the document has no temporary rows. Otherwise it returns a list of byte
     * arrays in cursor order, and null or empty blobs are skipped, so the list can be shorter than
     * the row count.
     */
    public final ArrayList getTempData(int id) {
          ArrayList lRet = null;

          SQLiteDatabase lDB = dbHelper.getReadableDatabase();
          Cursor cursor = lDB.query(
                  "JMMTEMPDOCS",
                  new String[] {"app_temp_data"},
                  "doc_id = " + id,
                  null, null, null, null);

          if (cursor != null && cursor.getCount() > 0) {
              int numItems = cursor.getCount();
              lRet = new ArrayList(numItems);
              cursor.moveToFirst();
              for (int i = 0; i < numItems; i++) {
                  byte[] lData = cursor.getBlob(0);
                  if (lData != null && lData.length > 0) {
                      lRet.add(lData); 
                  } else {
                      System.out.printf("%s\n","Error! data of this temporal row is NULL");                    
                  }
                  cursor.moveToNext();
              }
          }
          if (cursor != null) {
              cursor.close();
          }

          return lRet;
    }

    /**
     * Returns the resource's blob, or null when the row is missing or holds no data.
     */
    public final byte[] getResourceData(int id) {
		byte[] lRet = null;

		SQLiteDatabase lDB = dbHelper.getReadableDatabase();
		Cursor cursor = lDB.query("JMMDOCSRES",
				new String[] { "res_data" },
				"id = " + id, null, null, null,
				null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			lRet = cursor.getBlob(0);
		}
		if (cursor != null) {
			cursor.close();
		}

		return lRet;
	}

}
