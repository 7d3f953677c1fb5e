/*
 * Exposes one SQLite file as an Android content provider. Each operation works the same way: the
 * UriMatcher turns a request URI into an integer code, and a switch maps that code to a table,
 * then runs the request on it. The codes 3 and 26 are the exception for reads, where the query
 * method builds a hand-written join with rooms and with devices or scenes. The inner
 * DatabaseHelper owns the schema: it creates every table and, when the file's version is older,
 * drops, alters and then recreates tables. Every write calls notifyChange so that cursors
 * registered through query can reload, and device and scene writes also notify the joined room
 * URIs.
 */
package com.soldatra.clicksmartapp.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class DatabaseProvider extends ContentProvider {

    /**
     * Read from a string resource when the class loads, before the static block below runs. Every
     * registered path hangs off this authority, so client URIs must use the same string or match
     * returns NO_MATCH.
     */
    public static final String authority = Application.getStringById(R.string.authority);

    /**
     * For any URI not registered below, match returns NO_MATCH (-1). Every switch in this class
     * sends that to its default branch, which throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Set only in onCreate. Every CRUD method reads it, so none of them can run before the
     * provider has been created.
     */
    private DatabaseHelper dbHelper;

    static {
        // The integer codes are the shared keys between this table and the switches in delete,
        // getType, insert, query and update; changing one means changing all five. Code 5 is not
        // registered. Only bare paths are added (no "#" or "*" patterns), so a URI with an
        // appended id such as .../rooms/7 does not match and is rejected.
        uriMatcher.addURI(authority, "rooms", 1);
        uriMatcher.addURI(authority, "devices", 2);
        uriMatcher.addURI(authority, "room_devices", 3);
        uriMatcher.addURI(authority, "elan", 4);
        uriMatcher.addURI(authority, "scenes", 6);
        uriMatcher.addURI(authority, "floorplans", 7);
        uriMatcher.addURI(authority, "productTypes", 8);
        uriMatcher.addURI(authority, "deviceTypes", 9);
        uriMatcher.addURI(authority, "cameras", 10);
        uriMatcher.addURI(authority, "roomTypes", 11);
        uriMatcher.addURI(authority, "heatSource", 13);
        // Registration order does not matter to UriMatcher, so 13 being added before 12 has no
        // effect; only the path-to-code pairs count.
        uriMatcher.addURI(authority, "tempSchedule", 12);
        uriMatcher.addURI(authority, "doorbell", 14);
        uriMatcher.addURI(authority, "ips", 15);
        uriMatcher.addURI(authority, "deviceSchedule", 16);
        uriMatcher.addURI(authority, "energy_devices", 17);
        uriMatcher.addURI(authority, "energy_history", 18);
        uriMatcher.addURI(authority, "cloud_devices", 19);
        uriMatcher.addURI(authority, "cloud_rooms", 20);
        uriMatcher.addURI(authority, "cloud_room_devices", 21);
        uriMatcher.addURI(authority, "cloud_scenes", 22);
        uriMatcher.addURI(authority, "settings_helper", 23);
        uriMatcher.addURI(authority, "cloud_accounts", 24);
        uriMatcher.addURI(authority, "sceneTypes", 25);
        uriMatcher.addURI(authority, "room_scenes", 26);

    }

    /**
     * A non-static inner class because onUpgrade calls the outer hasColumn, which needs an
     * enclosing provider instance.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context con){
            // SQLiteOpenHelper calls onCreate when temp.db does not exist yet. It calls onUpgrade
            // when the stored schema version is lower than 20. Raising this number is what makes
            // existing installs run onUpgrade.
            super(con, "temp.db", null, 20);
        }

        /**
         * Creates all 25 tables. Every statement uses "if not exists", so running it again only
         * adds the tables that are missing and leaves existing ones and their rows untouched;
         * onUpgrade depends on this.
         */
        public void onCreate(SQLiteDatabase db) {
            // server_id is unique, and the room_devices and room_scenes joins match id_room
            // against this server_id, not against _id. Because insert uses replace for this table,
            // inserting a room whose server_id already exists deletes the old row and writes a new
            // one.
            String sql = "create table if not exists rooms (_id integer primary key autoincrement,"
                    + "name text not null,"
                    + "server_id text unique, floorplan text, temp_source integer, "
                    + "type text, elanIp text, elan_mac text, elan_type text, isCloud boolean);";
            db.execSQL(sql);
            // server_id is unique and insert uses replace. A device with a known server_id
            // therefore replaces the old row, and unless _id is in the values it gets a new
            // autoincrement _id. room_devices.id_device joins on that _id.
            sql = "create table if not exists devices (_id integer primary key autoincrement, "
                    + "name text not null, type text, "
                    + "server_id text unique, product_type text, elan_ip text, elan_mac text,"
                    + " product text, vendor text, description text, address text, state blob, actions blob, "
                    + "actionsInfo text, oldState blob, favourite boolean default 0, primaryActions text, "
                    + "secondaryActions text, schedule text, holiday_schedule text, heatingDevices text,"
                    + " coolingDevices text, temperatureSensor blob, temperatureOffset real, temperatureOffsetOut real," +
                    " zone blob, combiMaxTemp real, isWidget boolean, styleControll text, isCloud boolean);";
            db.execSQL(sql);
            // A link table: id_room holds a room server_id, id_device holds a devices _id, and
            // coordx and coordy hold positions. No foreign keys are declared, so rows may point at
            // deleted devices or rooms; the inner joins in buildRoomDevicesQuery then leave them
            // out.
            sql = "create table if not exists room_devices (_id integer primary key autoincrement,"
                    + "id_room text not null, coordx real, coordy real, id_device integer);";
            db.execSQL(sql);
            // No column besides _id is unique, so the CONFLICT_REPLACE insert used for this table
            // only replaces a row when the values carry an existing _id.
            sql = "create table if not exists elan (_id integer primary key  autoincrement, "
                    + "ip text, name text, mac_address text, port integer, fw_version string,"
                    + " hw_version integer, isSelected boolean, api_version string, changes_counter integer, "
                    + "ws_url text, configuration_url text, devices_url text, rooms_url text,"
                    + " floorplan_url text, scenes_url text, ir_url text, energy_url text, "
                    +"giom_url text, temperature_url text, active_energy boolean, active_giom boolean, temp_sources "
                    + "text, temp_schedules text, elan_type text, isAvailable boolean, fw_type string, isRfpm boolean, " +
                    "lastAuthRefresh int, authToken text, password text, username text, currentTime text, timezone int, " +
                    "rememberPassword boolean, isCloud boolean);";
            db.execSQL(sql);
            // server_id is unique, so replace on insert overwrites a scene with the same
            // server_id. room_scenes.id_scene refers to this table's _id.
            sql = "create table if not exists scenes (_id integer primary key autoincrement, "
                    + "name text not null, actions blob,  server_id text unique, "
                    + "elan_ip text, elan_mac text, isWidget boolean, isCloud boolean, cloudActions blob, " +
                    "position integer, address integer, icon_type integer, scene_id integer);";
            db.execSQL(sql);

            // The name is unique, so inserting a floorplan with an existing name replaces that row
            // instead of adding a second one.
            sql = "create table if not exists floorplans (_id integer primary key autoincrement, "
                    + "name text not null unique, url text);";
            db.execSQL(sql);

            sql = "create table if not exists productTypes (_id integer primary key autoincrement, "
                    + "name text not null unique);";
            db.execSQL(sql);

            sql = "create table if not exists deviceTypes (_id integer primary key autoincrement, "
                    + "name text not null unique);";
            db.execSQL(sql);

            // Camera names are unique; an insert with an existing name replaces the earlier camera
            // row.
            sql = "create table if not exists cameras (_id integer primary key  autoincrement,"
                    + "name text not null unique,"
                    + "user_name text,"
                    + "password text,"
                    + "stream text,"
                    + "left text,"
                    + "right text,"
                    + "up text,"
                    + "down text,"
                    + "zoom_in text,"
                    + "zoom_out text,"
                    + "video text, rawUrl text, type text, audio text);";
            db.execSQL(sql);

            sql = "create table if not exists roomTypes (_id integer primary key autoincrement, "
                    + "name text not null unique);";
            db.execSQL(sql);

            // The continuous_regulation, percent and elan_mac columns listed here are the ones
            // onUpgrade adds to older copies of this table.
            sql = "create table if not exists heatSource (_id integer primary key autoincrement, " +
                    "name text, source_type text, areas text, server_id text unique, device text," +
                    " elan_ip text, elan_mac text, continuous_regulation boolean, percent integer);";
            db.execSQL(sql);

            sql = "create table if not exists tempSchedule (_id integer primary key autoincrement," +
                    " name text, hysteresis real, modes text, server_id text unique, schedule text," +
                    " elan_ip text, elan_mac text);";
            db.execSQL(sql);

            // sipName is unique, and insert uses plain insert for this table. A second doorbell
            // with the same sipName is refused: insert returns -1 and the provider returns null
            // without notifying anyone.
            sql = "create table if not exists doorbell (_id integer primary key  autoincrement, " +
                    "type integer, name text, sipName text unique, url text, username text," +
                    " password text, switchCode integer);";
            db.execSQL(sql);

            // The name is unique; insert uses CONFLICT_REPLACE for this table, so a row with an
            // existing name replaces the old one.
            sql = "create table if not exists ips (_id integer primary key  autoincrement, " +
                    "port integer, ip text, name text unique, isCu boolean, isSelected boolean, password text);";
            db.execSQL(sql);

            // isCloud, position and elan_mac are listed here and are also added by onUpgrade to
            // tables created before they existed.
            sql = "create table if not exists deviceSchedule (_id integer primary key autoincrement," +
                    " name text, modes text, server_id text unique, schedule text, type text," +
                    " devices text, elanIP text, elan_mac text, isCloud boolean, position integer);";
            db.execSQL(sql);

            // This table is dropped in every onUpgrade and rebuilt empty from this statement, so
            // its schema changes need no ALTER step.
            sql = "create table if not exists energy_devices (_id integer primary key autoincrement, " +
                    "name text, uniqueId text, units text, energyType text, actualValue text, vExport text," +
                    " firmware text, address text, price real, isUsed boolean, type text, tarif text, " +
                    "unitType text, divider real, offset real, offsetId blob, flag text, priority integer, " +
                    "indexMeasureUnit integer, dayValues blob, weekValues blob, monthValues blob, " +
                    "yearValues blob, hourValues blob, repeatHistoryDownload boolean, " +
                    "yesterdayOrTomorrowHoursValues blob);";
            db.execSQL(sql);

            // Like energy_devices, dropped on upgrade and recreated empty by the final onCreate
            // call.
            sql = "create table if not exists energy_history (_id integer primary key autoincrement, " +
                    "deviceUID text, dateInMilis long, historyData text)";
            db.execSQL(sql);

            // The four cloud_* data tables that start here are dropped on every upgrade and
            // recreated empty from these statements.
            sql = "create table if not exists cloud_devices (_id integer primary key autoincrement, position integer," +
                    " name text not null, fw_version text not null, api_version text not null, " +
                    "mac_address text not null, isSelected boolean, canEditScene boolean, isAvailable boolean);";
            db.execSQL(sql);

            sql = "create table if not exists cloud_rooms (_id integer primary key autoincrement, position integer," +
                    " name text not null, mac_address text not null, type text, server_id text unique);";
            db.execSQL(sql);

            sql = "create table if not exists cloud_room_devices (_id integer primary key autoincrement," +
                    " position integer, name text not null, room_name text not null, mac_address text not null," +
                    " type text, icon_type text, states blob, old_states blob, addresses blob, read_only boolean," +
                    " isWidget boolean, server_id text unique);";
            db.execSQL(sql);

            sql = "create table if not exists cloud_scenes (_id integer primary key autoincrement, position integer," +
                    " name text not null, address integer, icon_type integer, mac_address text not null," +
                    " isWidget boolean, actions blob);";
            db.execSQL(sql);

            // A key/value table: the unique name is the key, with one column per value type.
            // Inserting through replace with an existing name overwrites that setting.
            sql = "create table if not exists settings_helper (_id integer primary key autoincrement," +
                    " name text not null unique, string_value text, bool_value boolean, int_value integer, real_value real);";
            db.execSQL(sql);

            // username is unique, so replace on insert overwrites an account with the same
            // username. onUpgrade runs this same statement before it checks this table's columns.
            sql = "create table if not exists cloud_accounts (_id integer primary key autoincrement, name text not null," +
                    " username text not null unique, password text not null, rememberPass boolean, isSelected boolean);";
            db.execSQL(sql);

            sql = "create table if not exists sceneTypes (_id integer primary key autoincrement, "
                    + "name text not null unique);";
            db.execSQL(sql);

            // Mirrors room_devices: id_room holds a room server_id and id_scene holds a scenes
            // _id. buildRoomScenesQuery joins on those columns.
            sql = "create table if not exists room_scenes (_id integer primary key autoincrement,"
                    + "id_room text not null, coordx real, coordy real, id_scene integer);";
            db.execSQL(sql);

        }

        /**
         * Ignores oldVersion and newVersion and runs the same steps for any upgrade. It resets two
         * preferences, drops the energy and cloud data tables, and makes sure cloud_accounts
         * exists. It then adds each listed column that is missing, and last calls onCreate to
         * recreate the dropped tables and any other missing ones.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Writes -1 and an empty string to these two PrefsStore keys on every schema upgrade,
            // whatever version the file came from.
            PrefsStore.INSTANCE.setInteger("config_counter", Integer.valueOf(-1));
            PrefsStore.INSTANCE.setString("CONFIGURATION_URL", "");
            // All rows in these six tables are lost here. They come back empty, with the current
            // schema, from the onCreate call at the end.
            db.execSQL("DROP TABLE IF EXISTS energy_devices");
            db.execSQL("DROP TABLE IF EXISTS energy_history");
            db.execSQL("DROP TABLE IF EXISTS cloud_rooms");
            db.execSQL("DROP TABLE IF EXISTS cloud_room_devices");
            db.execSQL("DROP TABLE IF EXISTS cloud_devices");
            db.execSQL("DROP TABLE IF EXISTS cloud_scenes");
            String sql;
            // Created before the column checks because hasColumn runs a SELECT on the table, and a
            // SELECT on a missing table throws. The check on cloud_accounts further down needs the
            // table to exist.
            sql = "create table if not exists cloud_accounts (_id integer primary key autoincrement, name text not null," +
                    " username text not null unique, password text not null, rememberPass boolean, isSelected boolean);";
            db.execSQL(sql);

            // Each ALTER is guarded because SQLite's ADD COLUMN fails when the column already
            // exists. The guard lets the same sequence run against a file from any older version.
            // SQLite also requires a non-null DEFAULT when an added column is NOT NULL, which is
            // why the default is given.
            if (!hasColumn(db, "heatSource", "continuous_regulation")){
                db.execSQL("ALTER TABLE heatSource ADD continuous_regulation boolean NOT NULL DEFAULT(0)");
            }

            if (!hasColumn(db, "heatSource", "percent")){
                db.execSQL("ALTER TABLE heatSource ADD percent integer");
            }

            // From here, each statement adds a column that older tables lack. Columns added
            // without a default hold NULL in rows that already exist.
            if (!hasColumn(db, "rooms", "elan_mac")){
                db.execSQL("ALTER TABLE rooms ADD elan_mac text");
            }

            if (!hasColumn(db, "devices", "elan_mac")){
                db.execSQL("ALTER TABLE devices ADD elan_mac text");
            }

            if (!hasColumn(db, "scenes", "elan_mac")){
                db.execSQL("ALTER TABLE scenes ADD elan_mac text");
            }

            if (!hasColumn(db, "heatSource", "elan_mac")){
                db.execSQL("ALTER TABLE heatSource ADD elan_mac text");
            }

            if (!hasColumn(db, "tempSchedule", "elan_mac")){
                db.execSQL("ALTER TABLE tempSchedule ADD elan_mac text");
            }

            if (!hasColumn(db, "deviceSchedule", "elan_mac")){
                db.execSQL("ALTER TABLE deviceSchedule ADD elan_mac text");
            }

            if (!hasColumn(db, "elan", "username")){
                db.execSQL("ALTER TABLE elan ADD username text");
            }

            if (!hasColumn(db, "elan", "currentTime")){
                db.execSQL("ALTER TABLE elan ADD currentTime text");
            }

            if (!hasColumn(db, "elan", "timezone")){
                db.execSQL("ALTER TABLE elan ADD timezone int");
            }

            if (!hasColumn(db, "elan", "rememberPassword")){
                db.execSQL("ALTER TABLE elan ADD rememberPassword boolean");
            }

            if (!hasColumn(db, "cloud_accounts", "name")){
                // A cloud_accounts table just created above already has name, so this branch only
                // runs on an older existing table. Its current rows all get the text 'Cloud
                // account' as their name.
                db.execSQL("ALTER TABLE cloud_accounts ADD name text NOT NULL DEFAULT('Cloud account')");
            }

            if (!hasColumn(db, "scenes", "isCloud")){
                db.execSQL("ALTER TABLE scenes ADD isCloud boolean");
            }

            if (!hasColumn(db, "scenes", "cloudActions")){
                db.execSQL("ALTER TABLE scenes ADD cloudActions blob");
            }

            if (!hasColumn(db, "scenes", "position")){
                db.execSQL("ALTER TABLE scenes ADD position integer");
            }

            if (!hasColumn(db, "scenes", "address")){
                db.execSQL("ALTER TABLE scenes ADD address integer");
            }

            if (!hasColumn(db, "scenes", "icon_type")){
                db.execSQL("ALTER TABLE scenes ADD icon_type integer");
            }

            if (!hasColumn(db, "scenes", "scene_id")){
                db.execSQL("ALTER TABLE scenes ADD scene_id integer");
            }

            if (!hasColumn(db, "deviceSchedule", "isCloud")){
                db.execSQL("ALTER TABLE deviceSchedule ADD isCloud boolean");
            }

            if (!hasColumn(db, "deviceSchedule", "position")){
                db.execSQL("ALTER TABLE deviceSchedule ADD position integer");
            }

            if (!hasColumn(db, "devices", "styleControll")){
                db.execSQL("ALTER TABLE devices ADD styleControll text");
            }

            if (!hasColumn(db, "rooms", "isCloud")){
                // Existing rooms, devices and elan rows get isCloud = 0 through the default, so no
                // row is left with NULL in these three columns.
                db.execSQL("ALTER TABLE rooms ADD isCloud boolean NOT NULL DEFAULT(0)");
            }

            if (!hasColumn(db, "devices", "isCloud")){
                db.execSQL("ALTER TABLE devices ADD isCloud boolean NOT NULL DEFAULT(0)");
            }

            if (!hasColumn(db, "elan", "isCloud")){
                db.execSQL("ALTER TABLE elan ADD isCloud boolean NOT NULL DEFAULT(0)");
            }


            // Must come last. It recreates the six dropped tables and creates any tables that are
            // new in this version. Tables that already exist keep the columns just added, because
            // each CREATE uses "if not exists".
            onCreate(db);
        }


    }

    /**
     * Deletes straight from the table that the code maps to; code 3 and code 26 delete link rows,
     * not the joined view. Passing a null selection to SQLiteDatabase.delete removes every row,
     * and the return value is the number of rows removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsDeleted;
        switch (uriMatcher.match(uri)){
            case 2:
                rowsDeleted = sqlDB.delete("devices", selection, selectionArgs);
                break;
            case 1:
                rowsDeleted = sqlDB.delete("rooms", selection, selectionArgs);
                break;
            case 4:
                rowsDeleted = sqlDB.delete("elan", selection, selectionArgs);
                break;
            case 3:
                rowsDeleted = sqlDB.delete("room_devices", selection, selectionArgs);
                break;
            case 6:
                rowsDeleted = sqlDB.delete("scenes", selection, selectionArgs);
                break;
            case 7:
                rowsDeleted = sqlDB.delete("floorplans", selection, selectionArgs);
                break;
            case 8:
                rowsDeleted = sqlDB.delete("productTypes", selection, selectionArgs);
                break;
            case 9:
                rowsDeleted = sqlDB.delete("deviceTypes", selection ,selectionArgs);
                break;
            case 10:
                rowsDeleted = sqlDB.delete("cameras", selection, selectionArgs);
                break;
            case 11:
                rowsDeleted = sqlDB.delete("roomTypes", selection, selectionArgs);
                break;
            case 12:
                rowsDeleted = sqlDB.delete("tempSchedule", selection, selectionArgs);
                break;
            case 13:
                rowsDeleted = sqlDB.delete("heatSource", selection, selectionArgs);
                break;
            case 14:
                rowsDeleted = sqlDB.delete("doorbell", selection, selectionArgs);
                break;
            case 15:
                rowsDeleted = sqlDB.delete("ips", selection, selectionArgs);
                break;
            case 16:
                rowsDeleted = sqlDB.delete("deviceSchedule", selection, selectionArgs);
                break;
            case 17:
                rowsDeleted = sqlDB.delete("energy_devices", selection, selectionArgs);
                break;
            case 18:
                rowsDeleted = sqlDB.delete("energy_history", selection, selectionArgs);
                break;
            case 19:
                rowsDeleted = sqlDB.delete("cloud_devices", selection, selectionArgs);
                break;
            case 20:
                rowsDeleted = sqlDB.delete("cloud_rooms", selection, selectionArgs);
                break;
            case 21:
                rowsDeleted = sqlDB.delete("cloud_room_devices", selection, selectionArgs);
                break;
            case 22:
                rowsDeleted = sqlDB.delete("cloud_scenes", selection, selectionArgs);
                break;
            case 23:
                rowsDeleted = sqlDB.delete("settings_helper", selection, selectionArgs);
                break;
            case 24:
                rowsDeleted = sqlDB.delete("cloud_accounts", selection, selectionArgs);
                break;
            case 25:
                rowsDeleted = sqlDB.delete("sceneTypes", selection, selectionArgs);
                break;
            case 26:
                rowsDeleted = sqlDB.delete("room_scenes", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        // Notifies the request URI even when no row was deleted. Cursors registered on that URI by
        // query reload either way.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Returns a directory MIME type for every code, because only collection paths are registered.
     * The subtype strings are returned exactly as written and do not always follow the table name;
     * for example, code 4 (elan) gives vnd.elkoep.ips.
     */
    @Override
    public String getType(Uri uri) {
        String res;
        switch (uriMatcher.match(uri)){

            case 1:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.room";
                break;
            case 2:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.device";
                break;
            case 3:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.roomdevice";
                break;
            case 4:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.ips";
                break;
            case 6:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.scenes";
                break;
            case 7:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.floorplans";
                break;
            case 8:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.productTypes";
                break;
            case 9:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.deviceTypes";
                break;
            case 10:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elko.cameras";
                break;
            case 11:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.roomTypes";
                break;
            case 12:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.tempSchedule";
                break;
            case 13:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.heatSource";
                break;
            case 14:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.doorbellmeta";
                break;
            case 15:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elko.ips";
                break;
            case 16:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.deviceSchedule";
                break;
            case 17:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.energydevices";
                break;
            case 18:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.energyhistory";
                break;
            case 19:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.cloud_devices";
                break;
            case 20:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.cloud_rooms";
                break;
            case 21:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.cloud_room_devices";
                break;
            case 22:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.cloud_scenes";
                break;
            case 23:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.settings_helper";
                break;
            case 24:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.cloud_accounts";
                break;
            case 25:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.sceneTypes";
                break;
            case 26:
                res = ContentResolver.CURSOR_DIR_BASE_TYPE
                        + "/vnd.elkoep.roomscene";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        return res;
    }

    /**
     * Returns a URI for the new row, built from the contract URI for the table and not from the
     * request URI. For example, a device stored with id 12 yields DeviceContract.devicesUri with
     * /12 appended. When the row is not stored, it returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // table_name picks the table to write to. c_uri is the contract URI that the returned id
        // is appended to and that change notifications go to.
        String table_name;
        Uri c_uri;
        switch (uriMatcher.match(uri)){
            case 1:
                table_name = "rooms";
                c_uri = RoomContract.contentUri;
                break;
            case 2:
                table_name = "devices";
                c_uri = DeviceContract.devicesUri;
                break;
            case 3:
                table_name = "room_devices";
                c_uri = RoomDeviceContract.contentUri;
                break;
            case 4:
                table_name = "elan";
                c_uri = ElanTable.CONTENT_URI;
                break;
            case 6:
                table_name = "scenes";
                c_uri = SceneStore.contentUri;
                break;
            case 7:
                table_name = "floorplans";
                c_uri = FloorPlans.contentUri;
                break;
            case 8:
                table_name = "productTypes";
                c_uri = ProductTypes.contentUri;
            break;
            case 9:
                table_name = "deviceTypes";
                c_uri = DeviceTypeTable.contentUri;
            break;
            case 10:
                table_name = "cameras";
                c_uri = CameraTable.CONTENT_URI;
            break;
            case 11:
                table_name = "roomTypes";
                c_uri = RoomTypeContract.contentUri;
            break;
            case 12:
                table_name = "tempSchedule";
                c_uri = TempScheduleTable.CONTENT_URI;
                break;
            case 13:
                table_name = "heatSource";
                c_uri = HeatSources.contentUri;
                break;
            case 14:
                table_name = "doorbell";
                c_uri = DoorbellTable.contentUri;
                break;
            case 15:
                table_name = "ips";
                c_uri = IpAddresses.contentUri;
                break;
            case 16:
                table_name = "deviceSchedule";
                c_uri = ScheduleTable.contentUri;
                break;
            case 17:
                table_name = "energy_devices";
                c_uri = EnergyDevices.contentUri;
                break;
            case 18:
                table_name = "energy_history";
                c_uri = EnergyHistory.contentUri;
            break;
            case 19:
                table_name = "cloud_devices";
                c_uri = CloudDeviceTable.CONTENT_URI;
                break;
            case 20:
                table_name = "cloud_rooms";
                c_uri = CloudRoomTable.contentUri;
                break;
            case 21:
                table_name = "cloud_room_devices";
                c_uri = RoomDeviceTable.CONTENT_URI;
                break;
            case 22:
                table_name = "cloud_scenes";
                c_uri = SceneTable.contentUri;
                break;
            case 23:
                table_name = "settings_helper";
                c_uri = SettingsHelperTable.CONTENT_URI;
                break;
            case 24:
                table_name = "cloud_accounts";
                c_uri = CloudAccountTable.CONTENT_URI;
                break;
            case 25:
                table_name = "sceneTypes";
                c_uri = SceneTypeStore.contentUri;
                break;
            case 26:
                table_name = "room_scenes";
                c_uri = RoomSceneContract.contentUri;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id;
        // Codes 4 (elan) and 15 (ips) call insertWithOnConflict with REPLACE directly. insert and
        // replace catch an SQLException, log it and return -1, but insertWithOnConflict lets the
        // exception reach the caller.
        if (uriMatcher.match(uri) == 4 || uriMatcher.match(uri) == 15) {
            id = db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else if (uriMatcher.match(uri) == 14) {
            // Doorbell rows are never replaced. A unique sipName clash leaves the existing row and
            // gives -1.
            id = db.insert(table_name, null, values);
        } else {
            // replace deletes any row that clashes on a unique column (server_id, name, sipName or
            // username, depending on the table) and then inserts the new values.
            id = db.replace(table_name, null, values);
        }
        // The row id is -1 on failure, and -1 skips both the notification and the return of a URI.
        if (id > 0){
            Uri _uri = ContentUris.withAppendedId(c_uri, id);
            getContext().getContentResolver().notifyChange(_uri, null);
            // A new device can change rows of the room_devices join. Observers of
            // RoomDeviceContract.contentUri are therefore also told, with the device's _id
            // appended and not a link-row id.
            if (uriMatcher.match(uri) == 2) {
                Uri __uri = ContentUris.withAppendedId(RoomDeviceContract.contentUri, id);
                getContext().getContentResolver().notifyChange(__uri, null);
            }
            // The same for scenes and the room_scenes join; the scene's _id is appended to
            // RoomSceneContract.contentUri.
            if (uriMatcher.match(uri) == 6) {
                Uri __uri = ContentUris.withAppendedId(RoomSceneContract.contentUri, id);
                getContext().getContentResolver().notifyChange(__uri, null);
            }
            return _uri;
        }

        return null;
    }

    /**
     * Only builds the helper. The file is opened, and the helper's onCreate or onUpgrade runs, on
     * the first getWritableDatabase or getReadableDatabase call from a CRUD method.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Codes 3 and 26 read through a hand-built join, and every other code reads through
     * SQLiteQueryBuilder on one table. For the joins, projection must be non-null and non-empty,
     * and selection and sortOrder are pasted into the SQL text. selectionArgs are still bound by
     * rawQuery, so "?" placeholders work in both paths.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)){
            case 1:
                queryBuilder.setTables("rooms");
                break;
            case 2:
                queryBuilder.setTables("devices");
                break;
            case 3:
                // joined query is built by hand below
                break;
            case 4:
                queryBuilder.setTables("elan");
                break;
            case 6:
                queryBuilder.setTables("scenes");
                break;
            case 7:
                queryBuilder.setTables("floorplans");
                break;
            case 8:
                queryBuilder.setTables("productTypes");
                break;
            case 9:
                queryBuilder.setTables("deviceTypes");
                break;
            case 10:
                queryBuilder.setTables("cameras");
                break;
            case 11:
                queryBuilder.setTables("roomTypes");
                break;
            case 12:
                queryBuilder.setTables("tempSchedule");
                break;
            case 13:
                queryBuilder.setTables("heatSource");
                break;
            case 14:
                queryBuilder.setTables("doorbell");
                break;
            case 15:
                queryBuilder.setTables("ips");
                break;
            case 16:
                queryBuilder.setTables("deviceSchedule");
                break;
            case 17:
                queryBuilder.setTables("energy_devices");
                break;
            case 18:
                queryBuilder.setTables("energy_history");
                break;
            case 19:
                queryBuilder.setTables("cloud_devices");
                break;
            case 20:
                queryBuilder.setTables("cloud_rooms");
                break;
            case 21:
                queryBuilder.setTables("cloud_room_devices");
                break;
            case 22:
                queryBuilder.setTables("cloud_scenes");
                break;
            case 23:
                queryBuilder.setTables("settings_helper");
                break;
            case 24:
                queryBuilder.setTables("cloud_accounts");
                break;
            case 25:
                queryBuilder.setTables("sceneTypes");
                break;
            // As with code 3, no table is set here; buildRoomScenesQuery builds the join for
            // room_scenes.
            case 26:
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);


        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        // match runs again here because the switch above only sets up the builder; the code
        // decides which of the three query paths runs.
        if (uriMatcher.match(uri) == 3) {
            cursor = db.rawQuery(buildRoomDevicesQuery(projection, selection, sortOrder), selectionArgs);
        } else
        if (uriMatcher.match(uri) == 26) {
            cursor = db.rawQuery(buildRoomScenesQuery(projection, selection, sortOrder), selectionArgs);
        } else {
            // groupBy and having are passed as null. A null projection returns all columns of the
            // chosen table.
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }
        // The cursor watches the request URI. Because update and insert on devices and scenes also
        // notify the joined-view contract URIs, cursors from codes 3 and 26 reload when a device
        // or scene row changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Builds the room_devices join as text. Each projection entry becomes "entry AS alias", where
     * the alias has its dots replaced by underscores. For example, {"d.name","r.name"} with a null
     * selection and null sortOrder gives "SELECT d.name AS d_name,r.name AS r_name,rd._id FROM
     * room_devices AS rd INNER JOIN devices AS d ON rd.id_device=d._id INNER JOIN rooms AS r ON
     * rd.id_room=r.server_id". Callers must therefore use the rd, d and r prefixes and read the
     * results by the underscore names.
     */
    private String buildRoomDevicesQuery(String[] projection, String selection, String sortOrder) {

        String query = "SELECT ";
        for (int i = 0; i < projection.length; i++){
            // The first entry gets no leading comma. An empty projection would leave "SELECT
            // ,rd._id", which is not valid SQL.
            if (i == 0) {
                query += projection[i] + " AS " + projection[i].replace(".", "_");
            } else {
                query += ("," + projection[i] + " AS " + projection[i].replace(".", "_"));
            }
        }
        // Appended without an alias, so the link row's own id comes back as the _id column of the
        // cursor next to the caller's columns.
        query += ",rd._id";
        query += " FROM room_devices AS rd";
        // Inner joins drop link rows whose device _id or room server_id has no matching row.
        query += " INNER JOIN devices AS d ON rd.id_device=d._id";
        query += " INNER JOIN rooms AS r ON rd.id_room=r.server_id";
        // selection is inserted as raw SQL and may only refer to the rd, d and r aliases; its "?"
        // marks are filled from the selectionArgs passed to rawQuery in query.
        if (selection != null) {
            query += " WHERE " + selection;
        }
        if (sortOrder != null){
            query += " ORDER BY " + sortOrder;
        }
        return query;
    }

    /**
     * Builds the room_scenes join in the same way as buildRoomDevicesQuery, with the aliases rs, s
     * and r. For example, {"s.name"} becomes "SELECT s.name AS s_name,rs._id FROM room_scenes AS
     * rs INNER JOIN scenes AS s ON rs.id_scene=s._id INNER JOIN rooms AS r ON
     * rs.id_room=r.server_id".
     */
    private String buildRoomScenesQuery(String[] projection, String selection, String sortOrder) {

        String query = "SELECT ";
        for (int i = 0; i < projection.length; i++){
            if (i == 0) {
                query += projection[i] + " AS " + projection[i].replace(".", "_");
            } else {
                query += ("," + projection[i] + " AS " + projection[i].replace(".", "_"));
            }
        }
        query += ",rs._id";
        query += " FROM room_scenes AS rs";
        query += " INNER JOIN scenes AS s ON rs.id_scene=s._id";
        query += " INNER JOIN rooms AS r ON rs.id_room=r.server_id";
        if (selection != null) {
            query += " WHERE " + selection;
        }
        if (sortOrder != null){
            query += " ORDER BY " + sortOrder;
        }
        return query;
    }

    /**
     * Updates the mapped table with the given values and selection, with no replace or conflict
     * handling. It returns the number of rows changed; as with delete, a null selection changes
     * every row.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
        int rowsUpdated;
        switch (uriMatcher.match(uri)){
            case 2:
                rowsUpdated = sqlDB.update("devices", values, selection, selectionArgs);
                break;
            case 1:
                rowsUpdated = sqlDB.update("rooms", values, selection, selectionArgs);
                break;
            case 4:
                rowsUpdated = sqlDB.update("elan", values, selection, selectionArgs);
                break;
            // Code 3 updates the room_devices link rows directly; the join used for reads has no
            // effect here. Code 26 does the same for room_scenes.
            case 3:
                rowsUpdated = sqlDB.update("room_devices", values, selection, selectionArgs);
                break;
            case 6:
                rowsUpdated = sqlDB.update("scenes", values, selection, selectionArgs);
                break;
            case 7:
                rowsUpdated = sqlDB.update("floorplans", values, selection, selectionArgs);
                break;
            case 8:
                rowsUpdated = sqlDB.update("productTypes", values, selection, selectionArgs);
                break;
            case 9:
                rowsUpdated = sqlDB.update("deviceTypes", values, selection ,selectionArgs);
                break;
            case 10:
                rowsUpdated = sqlDB.update("cameras", values, selection, selectionArgs);
                break;
            case 11:
                rowsUpdated = sqlDB.update("roomTypes", values, selection, selectionArgs);
                break;
            case 12:
                rowsUpdated = sqlDB.update("tempSchedule", values, selection, selectionArgs);
                break;
            case 13:
                rowsUpdated = sqlDB.update("heatSource", values, selection, selectionArgs);
                break;
            case 14:
                rowsUpdated = sqlDB.update("doorbell", values, selection, selectionArgs);
                break;
            case 15:
                rowsUpdated = sqlDB.update("ips", values, selection, selectionArgs);
                break;
            case 16:
                rowsUpdated = sqlDB.update("deviceSchedule", values, selection , selectionArgs);
                break;
            case 17:
                rowsUpdated = sqlDB.update("energy_devices", values, selection, selectionArgs);
            break;
            case 18:
                rowsUpdated = sqlDB.update("energy_history", values, selection, selectionArgs);
                break;
            case 19:
                rowsUpdated = sqlDB.update("cloud_devices", values, selection, selectionArgs);
                break;
            case 20:
                rowsUpdated = sqlDB.update("cloud_rooms", values, selection, selectionArgs);
                break;
            case 21:
                rowsUpdated = sqlDB.update("cloud_room_devices", values, selection, selectionArgs);
                break;
            case 22:
                rowsUpdated = sqlDB.update("cloud_scenes", values, selection, selectionArgs);
                break;
            case 23:
                rowsUpdated = sqlDB.update("settings_helper", values, selection, selectionArgs);
                break;
            case 24:
                rowsUpdated = sqlDB.update("cloud_accounts", values, selection, selectionArgs);
                break;
            case 25:
                rowsUpdated = sqlDB.update("sceneTypes", values, selection, selectionArgs);
                break;
            case 26:
                rowsUpdated = sqlDB.update("room_scenes", values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        // Notifies even when rowsUpdated is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        // A device update can change what the room_devices join returns, so the base
        // RoomDeviceContract URI is notified with no id. Every cursor on that URI reloads.
        if (uriMatcher.match(uri) == 2) {
            getContext().getContentResolver().notifyChange(RoomDeviceContract.contentUri, null);
        }
        // The same for scene updates and cursors over the room_scenes join.
        if (uriMatcher.match(uri) == 6) {
            getContext().getContentResolver().notifyChange(RoomSceneContract.contentUri, null);
        }
        return rowsUpdated;

    }

    /**
     * Checks for a column by opening a SELECT * cursor on the table and looking up the column
     * name. The column names come from the statement and not from the rows, so this also works on
     * an empty table. The table must exist, or rawQuery throws. tableName is pasted into the SQL
     * text; onUpgrade only passes fixed table names.
     */
    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
        if (cursor != null) {
            // getColumnIndex returns -1 when the name is missing. Both branches close the cursor
            // before the result is returned.
            if (cursor.getColumnIndex(columnName) != -1){
                cursor.close();
                result = true;
            } else {
                cursor.close();
            }
        }
        return result;
    }
}
