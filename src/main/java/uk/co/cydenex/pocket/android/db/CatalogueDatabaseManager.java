/*
 * Keeps the app's catalogue of categories, magazines, magazine-category links, prices, issues and
 * metadata in a local SQLite file. The constructor opens the file through the nested open helper,
 * whose create and upgrade callbacks flag a new or outdated file. When the flag is set, or the
 * tables cannot be read, the handle is closed and ready() reports false until installDatabase
 * copies the bundled asset over the file, reopens it and compiles the reusable statements.
 * Catalogue updates arrive as an UpdateBundle and are applied either in their own transaction or
 * inside one opened by startUpdate and finished by endUpdate and commitUpdate.
 */
package uk.co.cydenex.pocket.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.cydenex.mobile.model.Category;
import uk.co.cydenex.mobile.model.Issue;
import uk.co.cydenex.mobile.model.Magazine;
import uk.co.cydenex.mobile.util.DatabaseCommon;
import uk.co.cydenex.pocket.android.CydenexApplication;
import uk.co.cydenex.pocket.android.catalog.UpdateBundle;
import uk.co.cydenex.pocket.android.util.CommonUtil;

/*
 * This database DOES NOT use _ID as auto-incrementing integer primary key;
 * ids are supplied with every insert.
 */
public class CatalogueDatabaseManager {
  private static final String DATABASE_FILE = "catalog.db";
  
  /**
   * Replaced by each tryDatabase call; the constructor closes it when the file is empty or
   * unreadable, so ready() tells whether it can be queried.
   */
  private SQLiteDatabase db;

  /**
   * The compiled statements below are created only by initializeDbRuntime and stay null until it
   * runs; each use binds, executes, then clears bindings so the next call starts clean.
   */
  private SQLiteStatement insertCategory;

  private SQLiteStatement insertLink;

  private SQLiteStatement insertMagazine;

  private SQLiteStatement updateMagazine;
  
  private SQLiteStatement insertMagazineSIPrice;
  
  private SQLiteStatement insertIssue;
  
  /**
   * Scratch values shared by insertOrUpdateMagazineSIPrice and issueImg404, which clear it after
   * each update.
   */
  ContentValues cv = new ContentValues();
  
  Context context;

  /**
   * Running feed_order value handed out depth-first by insert(Category), e.g. A gets 0, its child
   * A1 gets 1, then sibling B gets 2.
   */
  private int categoryFeedSequence = 0;
  
  /**
   * Reused parameter arrays, so their contents are only valid until the next query that fills
   * them.
   */
  private String[] titleSearchParams = new String[2];
  
  private String[] oneParam = new String[1];

  /**
   * Set by the helper callbacks while getWritableDatabase runs: true for a brand-new file or a
   * changed schema revision.
   */
  protected boolean was_just_created_empty;
  
  public CatalogueDatabaseManager(Context context) throws DatabaseException {
    this.context = context;
    tryDatabase();
    if (was_just_created_empty) {
      db.close();
    } else if (!checkedReportDatabase()) {
      // the db exists but its tables couldn't be read, so treat it as empty
      was_just_created_empty = true;
      db.close();
    }
    // Statements are compiled only for a usable catalogue; otherwise installDatabase compiles them
    // after copying the bundle.
    if (ready()) {
      initializeDbRuntime();
    }
  }

  /**
   * reportDatabase doubles as a probe: any SQLiteException while counting rows makes this return
   * false instead of propagating.
   */
  private boolean checkedReportDatabase() {
    boolean ok = false;
    try {
      reportDatabase();
      ok = true;
    } catch (SQLiteException e) {
    }
    return ok;
  }

  /**
   * Counts rows in CATEGORY and MAGAZINE and shows the totals in a long toast; a missing table
   * throws SQLiteException.
   */
  private void reportDatabase() {
    String query;
    StringBuilder report = new StringBuilder();
    Cursor cnt;
    report.append("Catalog Loaded.\n");
    query = "SELECT COUNT(_id) FROM CATEGORY";
    cnt = db.rawQuery(query, null);
    if (cnt.moveToFirst()) {
      report.append(cnt.getInt(0)).append(" Categories\n");
      cnt.close();
    }
    query = "SELECT COUNT(_id) FROM MAGAZINE";
    cnt = db.rawQuery(query, null);
    if (cnt.moveToFirst()) {
      report.append(cnt.getInt(0)).append(" Magazines");
      cnt.close();
    }
    Toast.makeText(context, report.toString(), Toast.LENGTH_LONG)
        .show();
  }

  public boolean ready() {
    return ((!was_just_created_empty) || (db == null));
  }
  
  public void installDatabase() throws DatabaseException {
    InputStream dba_isr = null, dbb_isr = null;
    FileOutputStream db_fos = null;
    try {
      db_fos = new FileOutputStream(this.db.getPath());
      
      final byte[] buff = new byte[4096];

      // the bundled catalog is split across two asset files
      dba_isr = this.context.getAssets().open("catalog.dba");
      // Each read writes exactly the number of bytes it returned, so a short final read does not
      // copy stale buffer bytes.
      while (dba_isr.available() > 0) {
        int size_read = dba_isr.read(buff);
        db_fos.write(buff, 0, size_read);
      }
      dba_isr.close();
      
      dbb_isr = this.context.getAssets().open("catalog.dbb");
      while (dbb_isr.available() > 0) {
        int size_read = dbb_isr.read(buff);
        db_fos.write(buff, 0, size_read);
      }
      dbb_isr.close();

      db_fos.close();
      // The constructor closed the handle, so the file is reopened before counting rows and
      // compiling statements against it.
      tryDatabase();
      reportDatabase();
      initializeDbRuntime();
    } catch (IOException ioe) {
      throw new DatabaseException(ioe);
    } finally {
      try {
        if (dba_isr != null) {
          dba_isr.close();
        }
        if (dbb_isr != null) {
          dbb_isr.close();
        }
        if (db_fos != null) {
          db_fos.close();
        }
        // Cleared in finally, so ready() becomes true even if the copy threw.
        this.was_just_created_empty = false;
      } catch (IOException ioe) {
        throw new DatabaseException(ioe);
      }
    }
  }

  private void tryDatabase() {
    // Opening for writing is what triggers onCreate or onUpgrade and so sets
    // was_just_created_empty.
    db = (new BundleCopySQLiteOpenHelper(context)).getWritableDatabase();
  }

  private void initializeDbRuntime() {
    insertMagazine = db.compileStatement(DatabaseCommon.INSERT_MAGAZINE);
    insertCategory = db.compileStatement(DatabaseCommon.INSERT_CATEGORY);
    insertLink = db.compileStatement(DatabaseCommon.INSERT_MAG_CAT_LINK);
    updateMagazine = db.compileStatement(DatabaseCommon.UPDATE_MAGAZINE);
    insertMagazineSIPrice = db.compileStatement(DatabaseCommon.INSERT_MAGAZINE_SI_PRICE);
    insertIssue = db.compileStatement(DatabaseCommon.INSERT_ISSUE);
    db.setLockingEnabled(true);
  }

  /**
   * Ordered by parent, then feed_order, so siblings come back in the order replaceCategories
   * inserted them.
   */
  public Cursor allCategories() {
    return db.query("CATEGORY", null, null, null, null, null, "parent_id, feed_order");
  }

  public List<Category> allCategoriesAsList() {
    List<Category> categoryList = new ArrayList<Category>();
    Cursor cursor = allCategories();
    while (cursor.moveToNext()) {
      // Columns 0 and 1 are read as id and name, relying on the table's column order.
      categoryList.add(new Category(cursor.getInt(0), cursor.getString(1)));
    }
    cursor.close();
    return categoryList;
  }

  public long getLastCatalogUpdateTime() {
    long t;
    try {
      // The value is stored as text and cast back; with no such row the time is 0.
      Cursor c = db.rawQuery(DatabaseCommon.GET_CATALOG_TIME, new String[] { DatabaseCommon.CATALOG_TIME_SERVER_KEY });
      t = c.moveToFirst() ? c.getLong(0) : 0;
      c.close();
    } catch (CursorIndexOutOfBoundsException e) {
      t = 0;
    }
    return t;
  }

  /**
   * Only updates an existing row; with no row for the key nothing is written. The time is stored
   * as text.
   */
  public void setLastCatalogUpdateTimeByKey(long time, String key) {
    ContentValues cv = new ContentValues();
    cv.put("value", String.valueOf(time));
    db.update("METADATA", cv, "key=?", new String[] { key });
  }

  /**
   * Wipes every category and reinserts the trees, with no transaction of its own; updateDatabase
   * supplies one.
   */
  public void replaceCategories(List<Category> categories) {
    db.delete("CATEGORY", null, null);
    categoryFeedSequence = 0; // feed order restarts with every replacement
    for (Category category : categories) {
      insert(category);
    }
  }

  public void insertMagazines(List<Magazine> magazines) {
    for (Magazine magazine : magazines) {
      try {
        // A constraint violation, such as an existing id, falls back to update, which also deletes
        // that magazine's issues.
        insert(magazine);
      } catch (SQLiteConstraintException e) {
        update(magazine);
      }
    }
  }

  public void insert(Magazine magazine) {
    insertMagazine.bindLong(1, magazine.getId());
    insertMagazine.bindString(2, magazine.getTitle());
    insertMagazine.bindString(3, magazine.getDescription());
    insertMagazine.bindString(4, magazine.getImageWebPath());
    // Bind order follows INSERT_MAGAZINE: id, title, description, image path, frequency.
    insertMagazine.bindLong(5, magazine.getFrequency());
    insertMagazine.execute();
    insertMagazine.clearBindings();
    linkMagazineToCategories(magazine);
  }

  public void update(Magazine magazine) {
    updateMagazine.bindString(1, magazine.getTitle());
    updateMagazine.bindString(2, magazine.getDescription());
    updateMagazine.bindString(3, magazine.getImageWebPath());
    updateMagazine.bindLong(4, magazine.getFrequency());
    // The id is bound last because it is the WHERE parameter of UPDATE_MAGAZINE.
    updateMagazine.bindLong(5, magazine.getId());
    updateMagazine.execute();
    updateMagazine.clearBindings();
    linkMagazineToCategories(magazine);
    clearIssueSet(magazine.getId());
  }

  public void linkMagazineToCategories(Magazine magazine) {
    // Only adds links; links to categories no longer listed remain, and finalizeUpdate removes
    // only links to deleted rows.
    for (Category category : magazine.getCategories()) {
      try {
        insertLink.bindLong(1, magazine.getId());
        insertLink.bindLong(2, category.getId());
        insertLink.execute();
        insertLink.clearBindings();
      } catch (SQLiteConstraintException e) {
        insertLink.clearBindings();
      }
    }
  }

  public void insert(Category category) {
    insertCategory.bindLong(1, category.getId());
    insertCategory.bindString(2, category.getName());
    // Without a parent, parameter 3 stays unbound after the previous clearBindings, so it is
    // stored as NULL.
    if (category.getParentCategory() != null) {
      insertCategory.bindLong(3, category.getParentCategory().getId());
    }
    insertCategory.bindLong(4, categoryFeedSequence++);
    insertCategory.execute();
    insertCategory.clearBindings();
    // Children are inserted right after their parent, giving them the following feed_order values.
    if (category.getChildren() != null) {
      for (Category childCategory : category.getChildren()) {
        insert(childCategory);
      }
    }
  }

  public Cursor searchTitles(String key_word) {
    // Wrapped in % for substring LIKE matching; the same value fills both placeholders. The caller
    // must close the returned cursor.
    key_word = "%" + key_word + "%";
    titleSearchParams[0] = key_word;
    titleSearchParams[1] = key_word;
    
    return db.rawQuery(DatabaseCommon.MAGAZINE_WITH_DATA_SEARCH_BY_KEYWORD_UNPAGED, titleSearchParams);
  }

  public Cursor searchTitles(String sql, String[] params) {
    return db.rawQuery(sql, params);
  }

  public int numTitles(String key_word) {
    key_word = "%" + key_word + "%";
    titleSearchParams[0] = key_word;
    titleSearchParams[1] = key_word;
    Cursor c = db.rawQuery(DatabaseCommon.MAGAZINE_WITH_DATA_SEARCH_BY_KEYWORD_PREQUERY, titleSearchParams);
    // The count is the number of rows the prequery returns, not a value it selects.
    int n = c.getCount();
    c.close();
    return n;
  }

  public int numTitles(int catId) {
    oneParam[0] = String.valueOf(catId);
    Cursor c = db.rawQuery(DatabaseCommon.MAGAZINE_WITH_DATA_SEARCH_BY_CATEGORY_PREQUERY, oneParam);
    int n = c.getCount();
    c.close();
    return n;
  }

  public Cursor titlesByCategory(int catId) {
    oneParam[0] = String.valueOf(catId);
    return db.rawQuery(DatabaseCommon.MAGAZINE_SEARCH_BY_CATEGORY, oneParam);
  }

  public void updateDatabase(UpdateBundle update) {
    // Defaults to running the whole update in one transaction.
    updateDatabase(update, true);
  }

  public void updateCategories(ArrayList<Category> cats2repl) {
    replaceCategories(cats2repl);
  }

  public void updateMagazines(ArrayList<Magazine> mags2up) {
    insertMagazines(mags2up);
  }

  public void deleteMagazines(ArrayList<Integer> mags2del) {
    // A null or empty list does nothing; each id gets its own delete, and orphaned links are left
    // for finalizeUpdate.
    if (mags2del != null && mags2del.size() >= 1) {
      String[] id = new String[1];
      for (Integer i : mags2del) {
        id[0] = String.valueOf(i);
        db.delete("MAGAZINE", "_id=?", id);
      }
    }
  }

  public void updateDatabase(UpdateBundle update, boolean useTransaction) {
    // Passing false lets a caller wrap several updates in startUpdate, endUpdate and commitUpdate
    // instead.
    if (useTransaction) {
      db.beginTransaction();
    }
    try {
      if (update.cats2repl != null) {
        updateCategories(update.cats2repl);
      }

      if (update.mags2up != null) {
        updateMagazines(update.mags2up);
      }

      if (update.mags2del != null) {
        deleteMagazines(update.mags2del);
      }
      finalizeUpdate(update);
      if (useTransaction) {
        db.setTransactionSuccessful();
      }
    } finally {
      if (useTransaction) {
        // If any step threw, setTransactionSuccessful was skipped, so ending the transaction rolls
        // everything back.
        db.endTransaction();
      }
    }
  }

  public void finalizeUpdate(UpdateBundle update) {
    // Drops links whose magazine or category no longer exists, then records the server and device
    // update times.
    db.delete("MAGCATS", "mag_id NOT IN ( SELECT _id FROM MAGAZINE ) ", null);
    db.delete("MAGCATS", "cat_id NOT IN ( SELECT _id FROM CATEGORY ) ", null);
    setLastCatalogUpdateTimeByKey(update.server_update_time, DatabaseCommon.CATALOG_TIME_SERVER_KEY);
    setLastCatalogUpdateTimeByKey(update.device_update_time, DatabaseCommon.CATALOG_TIME_LOCAL_KEY);
  }

  /**
   * Empties all five tables; categoryFeedSequence is reset only by replaceCategories.
   */
  public void purge() {
    db.delete("MAGCATS", null, null);
    db.delete("MAGAZINE", null, null);
    db.delete("CATEGORY", null, null);
    db.delete("METADATA", null, null);
    db.delete("ISSUE", null, null);
  }

  public void insertOrUpdateMagazineSIPrice(Magazine magazine) {
    try {
      insertMagazineSIPrice.bindLong(1, magazine.id);
      insertMagazineSIPrice.bindDouble(2, magazine.issueprice);
      insertMagazineSIPrice.execute();
      insertMagazineSIPrice.clearBindings();
    } catch (SQLiteConstraintException e) {
      cv.put("price", magazine.issueprice);
      db.update("PRICES", cv,
          "mag_id=? AND quantity=1", 
          new String[]{String.valueOf(magazine.id)});
      cv.clear();
    }
  }
  
  private void clearIssueSet(int magId) {
    db.delete("ISSUE", "mag_id=?",
        new String[]{ String.valueOf(magId) });
  }

  public void replaceIssues(Magazine magazine, List<Issue> list) {
    // Clearing and reinserting share one transaction, so a failed insert leaves the old issue set
    // in place.
    db.beginTransaction();
    try {
      clearIssueSet(magazine.id);
      int count = list.size();
      for (int i = 0; i < count; i++) {
        insert(list.get(i));
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  private void insert(Issue issue) {
    insertIssue.bindLong(1, issue._id);
    insertIssue.bindString(2, issue.issue_text);
    // Bind order follows INSERT_ISSUE: id, text, magazine id, on-sale value, image time.
    insertIssue.bindLong(3, issue.mag_id);
    insertIssue.bindLong(4, issue.on_sale);
    insertIssue.bindLong(5, issue.img_time);
    insertIssue.execute();
    insertIssue.clearBindings();
  }

  public void deleteIssue(Issue i) {
    oneParam[0] = String.valueOf(i._id);
    db.delete("ISSUE", "_id=?", oneParam);
  }
  
  public void issueImg404(Issue currentIssue, boolean fourOhFour) {
    long imgTime = 0;
    // Otherwise img_time is reset to 0.
    if (fourOhFour) {
      //.. app start time plus one hour
      imgTime = CydenexApplication.appStartTime + CommonUtil.DEFAULT_IMG_THUMB_WAIT_TRY;
    }
    
    oneParam[0] = String.valueOf(currentIssue._id);
    cv = new ContentValues();
    cv.put("img_time", imgTime);

    db.update("ISSUE", cv, "_id=?", oneParam);
    cv.clear();
  }
  
  /**
   * startUpdate opens a transaction, endUpdate marks it successful, and commitUpdate ends it;
   * committing without endUpdate rolls it back.
   */
  public void startUpdate() {
    db.beginTransaction();
  }

  public void endUpdate() {
    db.setTransactionSuccessful();
  }
  
  public void commitUpdate() {
    // Guarded so commitUpdate is harmless when no transaction is open.
    if (db.inTransaction()) {
      db.endTransaction();
    }
  }

  /**
   * Never creates tables; its callbacks only flag that the bundled catalogue must be installed.
   */
  private class BundleCopySQLiteOpenHelper extends SQLiteOpenHelper {
    
    public BundleCopySQLiteOpenHelper(Context context) {
      // An older schema revision goes through onUpgrade and is replaced from the bundle.
      super(context, DATABASE_FILE, null, DatabaseCommon.DB_SCHEMA_REVISION);
    }

    @Override
    public void onCreate(SQLiteDatabase creating) {
      was_just_created_empty = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase upgrading, int oldVersion, int newVersion) {
      // Any revision change marks the file as empty so the bundle replaces it.
      was_just_created_empty = oldVersion != newVersion;
    }
  }
}
