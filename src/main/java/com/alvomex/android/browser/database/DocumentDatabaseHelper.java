/*
 * Creates and versions the SQLite schema for stored documents. A main JMMDOCS table holds each
 * document's URL, dates and data blobs. Three more tables hold temporary data, resources and
 * variables, and each of their rows points back to a JMMDOCS id through doc_id. An upgrade drops
 * all four tables and rebuilds them, so stored documents do not survive a version change.
 */
package com.alvomex.android.browser.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DocumentDatabaseHelper extends SQLiteOpenHelper
{
  public DocumentDatabaseHelper(Context context, String name)
  {
    // Schema version is 1, and the null factory selects the default cursors.
    super(context, name, null, 1);
  }

  public final void onCreate(SQLiteDatabase db)
  {
    String sql = null;

    // JMMDOCS is created first because the other three tables declare foreign keys on its id.
    // app_download_date is filled with the current date when an insert leaves it out.
    sql = "CREATE TABLE IF NOT EXISTS JMMDOCS (id INTEGER PRIMARY KEY,url_path TEXT,doc_gotten_type INTEGER,app_title TEXT,app_generated_date INTEGER,app_download_date DATE default CURRENT_DATE,app_updated_date DATE,app_group_id_name INTEGER,app_icon_data BLOB,app_splash_data BLOB,app_waiting_icon_data BLOB,app_config_data BLOB,app_content_data BLOB,app_var_data BLOB,app_fnt_data BLOB,app_spa_data BLOB,doc_meta_data TEXT);";

    db.execSQL(sql);

    sql = "CREATE TABLE IF NOT EXISTS JMMTEMPDOCS (id INTEGER PRIMARY KEY, doc_id INTEGER,app_temp_data BLOB,FOREIGN KEY (doc_id) REFERENCES JMMDOCS (id));";

    db.execSQL(sql);

    sql = "CREATE TABLE IF NOT EXISTS JMMDOCSRES (id INTEGER PRIMARY KEY, doc_id INTEGER, res_name TEXT,res_data BLOB, FOREIGN KEY (doc_id) REFERENCES JMMDOCS (id) );";

    db.execSQL(sql);

    sql = "CREATE TABLE IF NOT EXISTS JMMDOCVARS (id INTEGER PRIMARY KEY, doc_id INTEGER, var_name TEXT, var_type INTEGER,var_data BLOB, FOREIGN KEY (doc_id) REFERENCES JMMDOCS (id) );";

    db.execSQL(sql);
  }

  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    db.execSQL("DROP TABLE IF EXISTS JMMDOCS;");

    db.execSQL("DROP TABLE IF EXISTS JMMTEMPDOCS;");

    db.execSQL("DROP TABLE IF EXISTS JMMDOCSRES;");

    db.execSQL("DROP TABLE IF EXISTS JMMDOCVARS;");

    // IF NOT EXISTS in onCreate lets this rebuild run right after the drops.
    onCreate(db);
  }
}
