/*
 * Stores the app's per-user favorites, favorite places, saved city maps, city names and redeemed
 * coupons in a local SQLite database, and reads them back as cursors, maps or list items. Every
 * method opens the database through SQLiteOpenHelper, runs one statement or one loop of
 * statements, and (except the two cursor getters) closes it before returning. Tables are not
 * linked by keys; the user id in column id (uid for coupons) is what groups a user's rows. Reads
 * that build lists depend on the column order fixed in onCreate, because they fetch values by
 * column index.
 */
package com.peltebex.touristapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.peltebex.touristapp.map.MyMapListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "touristapp.db";
    public static final String USER_TABLE_NAME = "privilegefav";
    public static final String PLACE_TABLE_NAME = "placefav";
    public static final String CITYMAP_TABLE_NAME = "city";
    public static final String CITYNAME_TABLE_NAME = "cityname";
    public static final String COUPON_TABLE_NAME = "coupon";


    public DBHelper(Context context)
    {
        // Schema version 1; raising this number makes SQLiteOpenHelper call onUpgrade on existing
        // installs, which drops the tables and their rows before recreating them.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs when the database file is first created; IF NOT EXISTS lets onUpgrade call it again
        // without failing on a table it did not drop.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+ USER_TABLE_NAME +"(id VARCHAR not null, favid VARCHAR, title text, desc text, imgurl text);"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+ PLACE_TABLE_NAME +"(id VARCHAR not null, placeid VARCHAR, title text, address text, imgurl text, city text);"
        );

        // city is UNIQUE, so one row per city name; the column order here is what getAllCity reads
        // by index.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+ CITYMAP_TABLE_NAME +"(id VARCHAR not null, city text UNIQUE, offlinelink text, mapname VARCHAR, imagetop text, thumnail text, lat text, lon text);"
        );

        // Columns 0 to 8 in this order are read by index in getAllCoupon; redeem_time is filled by
        // insertCoupon, not by the caller.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS "+ COUPON_TABLE_NAME +"(id VARCHAR, idext VARCHAR, code VARCHAR, message text, uid VARCHAR, camcode VARCHAR, title text, descript text, redeem_time DATETIME);"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS "+ CITYNAME_TABLE_NAME +"(id VARCHAR not null, city text UNIQUE);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only four tables are dropped; cityname keeps its rows across an upgrade because
        // onCreate's IF NOT EXISTS then skips it.
        db.execSQL("DROP TABLE IF EXISTS "+ USER_TABLE_NAME+";");
        db.execSQL("DROP TABLE IF EXISTS "+ PLACE_TABLE_NAME+";");
        db.execSQL("DROP TABLE IF EXISTS "+ CITYMAP_TABLE_NAME+";");
        db.execSQL("DROP TABLE IF EXISTS "+ COUPON_TABLE_NAME+";");
        onCreate(db);
    }

    public boolean insertFavorite (String id, String favid, String title, String desc, String imgURL)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("favid", favid);
        contentValues.put("title", title);
        contentValues.put("desc", desc);
        // SQLite column names are case-insensitive, so the key imgURL fills the imgurl column.
        contentValues.put("imgURL", imgURL);
        // privilegefav has no unique constraint, so inserting the same id and favid twice yields
        // two rows; deleteFavorite later removes both.
        db.insert(USER_TABLE_NAME, null, contentValues);
        db.close();
        return true;
    }

    public boolean insertPlace (String id, String placeid, String title, String add, String imgURL, String city)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("placeid", placeid);
        contentValues.put("title", title);
        contentValues.put("address", add);
        contentValues.put("imgURL", imgURL);
        contentValues.put("city", city);
        db.insert(PLACE_TABLE_NAME, null, contentValues);
        db.close();
        return true;
    }

    public boolean insertCity(String id, String cityname, String link, String mapName, String imageTop, String thumnail, String lat, String lon) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("city", cityname);
        contentValues.put("offlinelink", link);
        contentValues.put("mapname", mapName);
        contentValues.put("imagetop", imageTop);
        contentValues.put("thumnail", thumnail);
        contentValues.put("lat", lat);
        contentValues.put("lon", lon);
        // With the UNIQUE city column, a second row for the same city makes db.insert return -1
        // and log the conflict, leaving the existing row as it was; this method still returns
        // true.
        db.insert(CITYMAP_TABLE_NAME, null, contentValues);
        db.close();
        return true;
    }

    public boolean insertCityName (String id, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("city", name);

        // The same UNIQUE rule on city applies here: a repeated name is rejected by SQLite and the
        // first row stays.
        db.insert(CITYNAME_TABLE_NAME, null, contentValues);
        db.close();
        return true;
    }

    public boolean insertCoupon (String transid, String transidext, String code, String message, String uid, String camcode, String title, String desc) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", transid);
        contentValues.put("idext", transidext);
        contentValues.put("code", code);
        contentValues.put("message", message);
        contentValues.put("uid", uid);
        contentValues.put("camcode", camcode);
        contentValues.put("title", title);
        contentValues.put("descript", desc);
        // Stamps the row with the device's current local time at insert.
        contentValues.put("redeem_time", getDateTime());
        Log.i("code", contentValues.toString());
        db.insert(COUPON_TABLE_NAME, null, contentValues);
        db.close();
        return true;
    }

    private String getDateTime() {
        // 24-hour pattern, so 2:05:09 PM is written as 14:05:09 after the date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public boolean checkExistCoupon(String uid, String camcode) {
        ArrayList<HashMap<String,String>> array_list = new ArrayList<HashMap<String,String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        // A coupon counts as existing when any row has this uid and camcode pair; a count of 1 or
        // more gives true.
        Cursor res =  db.rawQuery("select * from " + COUPON_TABLE_NAME + " where " + "uid=? AND " + "camcode=?", new String[]{String.valueOf(uid), String.valueOf(camcode)} );

        Log.i("code", res.getCount() + "");

        if(res.getCount() > 0) {
            return true;
        } else {
            res.close();
            db.close();
            return false;
        }
    }

    /*
    * Get all favorite privilege rows of a user
    */
    public Cursor getData(String id)
    {
        // The cursor is returned open and the database is left open; the caller must read and
        // close the cursor.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + USER_TABLE_NAME + " where " + "id=?", new String[]{String.valueOf(id)} );
        return res;
    }

    /*
    * Get all place favorite data (raw data from db)
    */
    public Cursor getPlaceFav(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // As with getData, the caller owns and must close the returned cursor.
        Cursor res =  db.rawQuery( "select * from " + PLACE_TABLE_NAME + " where " + "id=?", new String[]{String.valueOf(id)} );
        return res;
    }

    /*
    * Get if is favorite
    */
    public boolean hasFavorite(String id, String favid)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Loads all favorites of the user and scans them in Java rather than filtering by favid in
        // SQL.
        Cursor res =  db.rawQuery( "select * from " + USER_TABLE_NAME +" where " + "id=?", new String[]{String.valueOf(id)} );
        if (res.getCount() == 0)
        {
            res.close();
            db.close();
            return false;
        }
        res.moveToFirst();

        while(res.isAfterLast() == false){
            String tmp_favid = res.getString(res.getColumnIndex("favid"));
            // String.matches treats the stored favid as a regular expression that must match the
            // whole argument; for plain ids such as 123 against 123 this behaves as equality.
            if (favid.matches(tmp_favid))
            {
                return  true;
            }
            res.moveToNext();
        }

        res.close();
        db.close();
        return false;
    }

    /**
    * Get if this place is favorite
    */
    public boolean isPlaceFavorite(String id, String placeID)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + PLACE_TABLE_NAME +" where " + "id=?", new String[]{String.valueOf(id)} );
        if (res.getCount() == 0)
        {
            res.close();
            db.close();
            return false;
        }
        res.moveToFirst();

        while(res.isAfterLast() == false){
            // Same whole-string regular-expression comparison as in hasFavorite, here on the
            // placeid column.
            String tmp_pid = res.getString(res.getColumnIndex("placeid"));
            if (placeID.matches(tmp_pid))
            {
                return  true;
            }
            res.moveToNext();
        }

        res.close();
        db.close();
        return false;
    }

    public int numberOfUser()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every row of privilegefav, across all user ids.
        int numRows = (int) DatabaseUtils.queryNumEntries(db, USER_TABLE_NAME);
        return numRows;
    }

    public Integer deleteFavorite (String uid, String[] favid) {
        int res = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        // The argument array is reused: slot 0 stays the user id and slot 1 is replaced with each
        // favid before its delete.
        String id[] = {String.valueOf(uid), ""};
        for(int i = 0; i < favid.length; i++) {
            id[1] = favid[i];
            // res is overwritten on each pass, so the result is the row count of the last delete
            // only; for favid {a, b} it is the number of rows removed for b, and an empty array
            // returns -1.
            res = db.delete(USER_TABLE_NAME, "id = ? AND favid = ? ", id);
        }
        db.close();
        return res;
    }

    public Integer deletePlaceFavorite (String uid, String[] pid) {
        int res = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        String id[] = {String.valueOf(uid), ""};
        for(int i = 0; i < pid.length; i++) {
            id[1] = pid[i];
            // Same pattern as deleteFavorite: returns the count for the last pid, or -1 when pid
            // is empty.
            res = db.delete(PLACE_TABLE_NAME, "id = ? AND placeid = ? ", id);
        }
        db.close();
        return res;
    }

    public void deleteCoupon(String uid, String[] cid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String id[] = {String.valueOf(uid), ""};
        for(int i = 0; i < cid.length; i++) {
            id[1] = cid[i];
            // Coupons are matched on the code column, not on the id column.
            db.delete(COUPON_TABLE_NAME, "uid = ? AND code = ? ", id);
        }
        db.close();
    }

    public void deleteCity(String mapName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String id[] = {mapName};
        // Removes every row whose mapname equals the argument.
        db.delete(CITYMAP_TABLE_NAME, "mapname = ?", id);
        db.close();
    }

    /**
     * Get all favorite list
     */
    public ArrayList<HashMap<String,String>> getAllFavorite(String id)
    {
        ArrayList<HashMap<String,String>> array_list = new ArrayList<HashMap<String,String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + USER_TABLE_NAME +" where " + "id=?", new String[]{String.valueOf(id)} );
        // On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        res.moveToFirst();

        while(res.isAfterLast() == false){

            HashMap<String, String> data = new HashMap<String,String>();
            // Indices follow the CREATE TABLE order: 0 id, 1 favid, 2 title, 3 desc, 4 imgurl.
            data.put("favid", res.getString(1));
            data.put("title", res.getString(2));
            data.put("desc", res.getString(3));
            data.put("imgurl", res.getString(4));
            array_list.add(data);
            res.moveToNext();
        }
        res.close();
        db.close();
        return array_list;
    }

    /**
     * Get the distinct cities of a user's favorite places
     */
    public ArrayList<String> getAllPlaceFavoriteCity(String userID) {
        ArrayList<String> arrayList = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();

        // DISTINCT returns each city once, so the cities can be passed one by one to
        // getAllPlaceFavorite to group places by city.
        Cursor cursor = db.rawQuery("select DISTINCT city from " + PLACE_TABLE_NAME + " where " + "id=?", new String[]{String.valueOf(userID)});
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            arrayList.add(cursor.getString(0));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return arrayList;
    }

    /**
     * Get all favorite place
     */
    public ArrayList<HashMap<String,String>> getAllPlaceFavorite(String id, String city)
    {
        ArrayList<HashMap<String,String>> array_list = new ArrayList<HashMap<String,String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select  * from " + PLACE_TABLE_NAME +" where " + "id=? AND city = ?", new String[]{String.valueOf(id), String.valueOf(city)} );
        res.moveToFirst();

        while(res.isAfterLast() == false){

            HashMap<String, String> data = new HashMap<String,String>();
            // The pid key holds the placeid column (index 1); city at index 5 is not copied since
            // the query already fixed it.
            data.put("pid", res.getString(1));
            data.put("title", res.getString(2));
            data.put("address", res.getString(3));
            data.put("imgurl", res.getString(4));
            array_list.add(data);
            res.moveToNext();
        }
        res.close();
        db.close();
        return array_list;
    }

    public List<MyMapListItem> getAllCity()
    {
        List<MyMapListItem> array_list = new ArrayList<MyMapListItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        // No filter: returns every saved city map.
        Cursor res =  db.rawQuery( "select * from " + CITYMAP_TABLE_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            HashMap<String, String> data = new HashMap<String,String>();
            data.put("id", res.getString(0));
            data.put("city", res.getString(1));
            data.put("offlinelink", res.getString(2));
            data.put("mapname", res.getString(3));
            data.put("img", "1");
            data.put("imagetop", res.getString(4));
            data.put("lat",res.getString(5));
            data.put("lon",res.getString(6));

            // Setters read columns in CREATE TABLE order 0 id, 1 city, 2 offlinelink, 3 mapname, 4
            // imagetop, 5 thumnail, 6 lat, 7 lon; setStateID receives the id column.
            MyMapListItem obj = new MyMapListItem();
            obj.setStateID(res.getString(0));
            obj.setCityName(res.getString(1));
            obj.setOfflineLink(res.getString(2));
            obj.setMapName(res.getString(3));
            obj.setImageTop(res.getString(4));
            obj.setThumnailImage(res.getString(5));
            obj.setLat(res.getString(6));
            obj.setLon(res.getString(7));

            array_list.add(obj);
            res.moveToNext();
        }
        res.close();
        db.close();
        return array_list;
    }

    public List<String> getAllCityName () {
        List<String> array_list = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + CITYNAME_TABLE_NAME, null );
        res.moveToFirst();

        while(res.isAfterLast() == false){

            // Column 1 is city; the id at column 0 is not returned.
            array_list.add(res.getString(1));
            res.moveToNext();
        }
        res.close();
        db.close();
        return array_list;
    }

    public ArrayList<HashMap<String,String>> getAllCoupon(String id)
    {
        ArrayList<HashMap<String,String>> array_list = new ArrayList<HashMap<String,String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + COUPON_TABLE_NAME +" where " + "uid=?", new String[]{String.valueOf(id)} );
        res.moveToFirst();

        while(res.isAfterLast() == false){

            HashMap<String, String> data = new HashMap<String,String>();
            // Index mapping follows the coupon schema: 2 code, 3 message, 6 title, 7 descript;
            // couponid takes camcode (5) and time takes redeem_time (8).
            data.put("code", res.getString(2));
            data.put("message", res.getString(3));
            data.put("title", res.getString(6));
            data.put("descript", res.getString(7));
            data.put("couponid", res.getString(5));
            data.put("time", res.getString(8));
            array_list.add(data);
            res.moveToNext();
        }
        res.close();
        db.close();
        Log.i("code", "DB : " + array_list.toString());
        return array_list;
    }

    public int getAllCouponCount(String id) {

        ArrayList<HashMap<String,String>> array_list = new ArrayList<HashMap<String,String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from " + COUPON_TABLE_NAME +" where " + "uid=?", new String[]{String.valueOf(id)} );
        // The count comes from the cursor over the full uid query; no rows are read.
        int count = res.getCount();
        res.close();
        db.close();
        return count;
    }

}
