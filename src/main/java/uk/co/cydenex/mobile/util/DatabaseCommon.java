package uk.co.cydenex.mobile.util;

public class DatabaseCommon{
	
	/**
	 * Statics relating to the the DB layout can be found here.
	 */
	
	/* *************** STATIC SQL RESOURCES */
	
	
	//DB Schema Revision is hard coded here.
	public static final int DB_SCHEMA_REVISION = 2;
	
	public static final String MAGAZINE_TITLE_TABLE = 
			"MAGAZINE";
	
	public static final String MAGAZINE_IDS =
			"SELECT _ID FROM MAGAZINE;";
	
	public static final String CATEGORY_TABLE = 
			"CATEGORY";
	
	public static final String ISSUE_TABLE = 
			"ISSUE";
	
	public static final String PRICES_TABLE = 
			"PRICES";
	
	public static final String MAG_CAT_LINK_TABLE = 
			"MAGCATS";
	
	public static final String METADATA_TABLE = 
			"METADATA";
	
	public static final String DELETE_ISSUE = 
			"DELETE FROM ISSUE WHERE _id = ?;";
	
	/**
	 * Positional values follow the ISSUE column order: _id, issue_text, mag_id, on_sale, img_time.
	 */
	public static final String INSERT_ISSUE = 
			"INSERT INTO ISSUE VALUES ( ?, ?, ?, ?, ? );";
	
	/**
	 * Positional values follow the CATEGORY column order: _id, name, parent_id, feed_order.
	 */
	public static final String INSERT_CATEGORY = 
			"INSERT INTO CATEGORY VALUES( ?, ?, ?, ? );";
	
	/**
	 * Positional values follow the MAGAZINE column order: _id, title, desc, imgwebpath, freq.
	 */
	public static final String INSERT_MAGAZINE = 
			"INSERT INTO MAGAZINE VALUES ( ?, ?, ?, ?, ? );";
	
	/**
	 * Values are mag_id then cat_id. Inserting the same pair twice violates the composite primary
	 * key.
	 */
	public static final String INSERT_MAG_CAT_LINK = 
			"INSERT INTO MAGCATS VALUES ( ?, ? );";

	
	
	/**
	 * Siblings sharing a parent_id come out together, each group in feed_order.
	 */
	public static final String SEL_ALL_CATEGORIES = 
			"SELECT * FROM CATEGORY ORDER BY parent_id, feed_order";
	
	public static final String UPDATE_MAGAZINE =
			"UPDATE MAGAZINE SET TITLE = ?, DESC = ?, IMGWEBPATH = ?, FREQ = ? WHERE _ID = ?;";
	
	/**
	 * A single-issue price is stored as quantity 1, which is the only row the joined searches
	 * read. The (mag_id, quantity) key allows one such row per magazine.
	 */
	public static final String INSERT_MAGAZINE_SI_PRICE = 
			"INSERT INTO PRICES (mag_id,quantity,price) VALUES (?,1,?);";
	
	/**
	 * Values are key then value. The key is the primary key, so re-inserting an existing key
	 * fails.
	 */
	public static final String CATALOGUE_TIME_INSERT = 
			" INSERT INTO METADATA VALUES( ?, ?);";
	
	
	/**
	 * The get catalogue time goes with the METADATA table.
	 * KEYs used: "last_update_server" - the timestamp on the server the last time we updated.
	 * "last_update_local" - when we actually did the update.
	 */
	public static final String GET_CATALOG_TIME = 
			"SELECT CAST(value AS INTEGER) FROM METADATA WHERE key=?";
	
	/**
	 * Keys for GET_CATALOG_TIME. The value column is TEXT, which is why that query casts it back
	 * to INTEGER.
	 */
	public static final String CATALOG_TIME_SERVER_KEY = "last_update_server";
	public static final String CATALOG_TIME_LOCAL_KEY = "last_update_local";
	
	/*  
	 * The ISSUE table carries on_sale and img_time columns alongside the issue text.
	 */
	
	
	/**
	 * Create the Statements for creating the table
	 */
	public static final String CREATE_TABLE_MAGAZINE = 
			"CREATE TABLE MAGAZINE ( _id\t INTEGER PRIMARY KEY, "
			+ "title TEXT, "
			+ "desc TEXT, "
			+ "imgwebpath TEXT, "
			+ "freq INTEGER);";
	
	public static final String CREATE_TABLE_CATEGORY = "CREATE TABLE CATEGORY ( _id INTEGER PRIMARY KEY, "
			+ "name TEXT, "
			+ "parent_id INTEGER, "
			+ "feed_order INTEGER);";
	
	/**
	 * The composite key lets a magazine sit in many categories but in each only once.
	 */
	public static final String CREATE_TABLE_MAG_CAT_LINK = "CREATE TABLE MAGCATS( mag_id INTEGER, cat_id INTEGER, PRIMARY KEY (mag_id, cat_id)); ";
	
	
	
	public static final String CREATE_PRICES_TABLE = "CREATE TABLE PRICES ( mag_id INTEGER NOT NULL, "
			+ "quantity INTEGER NOT NULL, price FLOAT, PRIMARY KEY ( mag_id, quantity ) );";
	
	public static final String CREATE_ISSUE_TABLE = "CREATE TABLE ISSUE ( _id INTEGER NOT NULL PRIMARY KEY, "
			+ "issue_text TEXT, mag_id INTEGER NOT NULL, on_sale BIGINT,img_time BIGINT);";
	
	
	public static final String CREATE_CATALOGUE_METADATA_TABLE = 
			"CREATE TABLE METADATA ( key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL);";
	
	
	/**
	 * Set up the select all magazines query for attaching price and issue
	 * information to. Doc the selected columns below...
	 * 
	 * We currently select in this order:
	 * 
	 * Magazines:			Issue:			Prices:
	 * 
	 * 	0 - title			5 - _id			9 - price
	 * 	1 - desc			6 - issue_text
	 * 	2 - imgwebpath		7 - on_sale
	 * 	3 - _id	 			8 - img_time
	 *  4 - freq			
	 * 
	 */
	
	private static final String MAGAZINE_WITH_DATA_SEARCH_SELECTION_INDEX = 
			"m.title,"
					+ "m.desc,"
					+ "m.imgwebpath,"
					+ "m._id,"
					+ "m.freq,"
					//issue and price columns below here
					+ "i._id,"
					+ "i.issue_text,"
					+ "i.on_sale,"
					+ "i.img_time,"
					+ "p.price";
	
	
	//
	//LEFT JOIN'd query for just filtered versions of the above.
	
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_KEYWORD = 
			"SELECT " + MAGAZINE_WITH_DATA_SEARCH_SELECTION_INDEX + " FROM MAGAZINE as m "
					+ " LEFT JOIN PRICES as p " //this is the price info
					+	"    ON m._id = p.mag_id AND p.quantity=1 "
					+ " LEFT OUTER JOIN ISSUE as i " //this is the issue info
					+	"   ON m._id = i.mag_id"
					+ " WHERE m.title LIKE ? OR desc LIKE ?" //filter
					+ " ORDER BY m._id ASC, i.on_sale ASC"; //keep each magazine's issues together, ordered by on-sale date.
		
	/**
	 * The inner join keeps only magazines in the category. The left joins keep magazines with no
	 * price or issues, with null columns 5-9. A magazine yields one row per issue.
	 */
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_CATEGORY = 
			"SELECT " + MAGAZINE_WITH_DATA_SEARCH_SELECTION_INDEX + " FROM MAGAZINE as m "
					+ " JOIN MAGCATS"	//cat linking table
					+ " ON MAGCATS.mag_id=m._id"
					+ " AND cat_id=?" //category filter
					+ " LEFT JOIN PRICES as p " //this is the price info
					+	"    ON m._id = p.mag_id AND p.quantity=1 "
					+ " LEFT OUTER JOIN ISSUE as i " //this is the issue info
					+	"   ON m._id = i.mag_id"
					+ " ORDER BY m._id ASC, i.on_sale ASC"; //keep each magazine's issues together, ordered by on-sale date.
	
	/**
	 * Returns ids only, for counting matches before fetching full rows.
	 */
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_CATEGORY_PREQUERY = 
			"SELECT _id FROM MAGAZINE as m2"
					+ " JOIN MAGCATS"	//cat linking table
					+ " ON mag_id=m2._id"
					+ " AND cat_id=?"; //category filter
	
	/**
	 * Callers supply any % wildcards in the bound values, as LIKE matches the whole text
	 * otherwise.
	 */
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_KEYWORD_PREQUERY =
			"SELECT _id FROM MAGAZINE WHERE title LIKE ? OR desc LIKE ?";
	
	private static final String MAGAZINE_WITH_DATA_SEARCH_PAGED_TEMPLATE = 
			"SELECT " + MAGAZINE_WITH_DATA_SEARCH_SELECTION_INDEX + " FROM MAGAZINE as m "
					+ " LEFT JOIN PRICES as p " //this is the price info
					+	"    ON m._id = p.mag_id AND p.quantity=1 "
					+ " LEFT OUTER JOIN ISSUE as i " //this is the issue info
					+	"   ON m._id = i.mag_id"
					+ " WHERE m._id PLACEHOLDER " //issues to query
					+ " ORDER BY m.title ASC, i.on_sale ASC"; //keep each magazine's issues together, ordered by on-sale date.

	/**
	 * replaceFirst reads this as a regex. It is plain letters, so it matches literally. The
	 * replacement clauses contain no $ or backslash, so they are inserted as written.
	 */
	private static final String TEMPLATE_PLACEHOLDER = 
			"PLACEHOLDER";
	
	/**
	 * Parameters are cat_id, limit, offset. LIMIT and OFFSET count magazines in the subquery, not
	 * joined rows, so a page of 10 magazines can return more than 10 rows, one per issue.
	 */
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_CATEGORY_PAGED = 
			MAGAZINE_WITH_DATA_SEARCH_PAGED_TEMPLATE.replaceFirst(TEMPLATE_PLACEHOLDER, " IN ( SELECT _id FROM MAGAZINE as m2 JOIN MAGCATS ON mag_id=m2._id AND cat_id=? LIMIT ? OFFSET ? ) ");
	
	/**
	 * Parameters are title pattern, desc pattern, limit, offset.
	 */
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_KEYWORD_PAGED =
			MAGAZINE_WITH_DATA_SEARCH_PAGED_TEMPLATE.replaceFirst(TEMPLATE_PLACEHOLDER, " IN ( SELECT _id FROM MAGAZINE WHERE title LIKE ? OR desc LIKE ? LIMIT ? OFFSET ? ) ");
	
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_CATEGORY_UNPAGED =
			MAGAZINE_WITH_DATA_SEARCH_PAGED_TEMPLATE.replaceFirst(TEMPLATE_PLACEHOLDER, " IN ( SELECT _id FROM MAGAZINE as m2 JOIN MAGCATS ON mag_id=m2._id AND cat_id=? ) ");
	
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_KEYWORD_UNPAGED = 
			MAGAZINE_WITH_DATA_SEARCH_PAGED_TEMPLATE.replaceFirst(TEMPLATE_PLACEHOLDER, " IN ( SELECT _id FROM MAGAZINE WHERE title LIKE ? OR desc LIKE ? ) ");
	
	/**
	 * One parameter, the magazine _id. Still one row per issue.
	 */
	public static final String MAGAZINE_WITH_DATA_SEARCH_BY_ID = 
			MAGAZINE_WITH_DATA_SEARCH_PAGED_TEMPLATE.replaceFirst(TEMPLATE_PLACEHOLDER, " = ? ");
	
	/**
	 * sh_desc holds at most the first 100 characters of desc.
	 */
	public static final String MAGAZINE_SEARCH_BY_KEYWORD_SHORTDESC = 
			"SELECT title,substr(desc,1,100) as sh_desc,imgwebpath,_id FROM MAGAZINE WHERE title LIKE ? OR desc LIKE ?";
	
	public static final String MAGAZINE_SEARCH_BY_KEYWORD = 
			"SELECT title,desc,imgwebpath,_id FROM MAGAZINE "
			+ "WHERE title LIKE ? OR desc LIKE ? "
			+ "ORDER BY title ASC";
	
	public static final String MAGAZINE_SEARCH_BY_CATEGORY = 
			"SELECT title,desc,imgwebpath,_id FROM MAGAZINE JOIN MAGCATS "
			+ "ON mag_id=MAGAZINE._id "
			+ "AND cat_id=? "
			+ "ORDER BY title ASC";
	
	public static final String MAGAZINE_SEARCH_BY_CATEGORY_SHORTDESC = 
			"SELECT title,substr(desc,1,100) as sh_desc,imgwebpath,_id FROM MAGAZINE JOIN MAGCATS "
			+ "ON mag_id=MAGAZINE._id "
			+ "AND cat_id=?";

}
