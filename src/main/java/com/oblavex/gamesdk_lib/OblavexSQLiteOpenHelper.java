/*
 * Creates the SDK's local SQLite cache file with two tables, one for the user's scores per ranking
 * and one for fetched ranks. Both tables are made on first open at schema version 1, and there is
 * no upgrade step.
 */
package com.oblavex.gamesdk_lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OblavexSQLiteOpenHelper extends SQLiteOpenHelper {

    // バージョン番号
    private static final int DB_VERSION = 1;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public OblavexSQLiteOpenHelper(Context context) {
        super(context, _Constants.LOCAL_DB_FILE_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both CREATE statements share one transaction; if either throws, endTransaction runs
        // without setTransactionSuccessful and neither table is kept.
        db.beginTransaction();

        try {

            // テーブルを作成
            // UserScoreCacheのrankingIdはUserRankCacheのrankingIdに対して
            // 外部キーの関係にはない
            String sql = "CREATE TABLE UserScoreCache (rankingId INTEGER PRIMARY KEY, score, scoreId INTEGER, serverStored TEXT DEFAULT 'f');";
            // One row per rankingId; score has no declared type, so it holds integer or float
            // values as given, and serverStored defaults to 'f'.
            db.execSQL(sql);

            // The composite key keeps one cached rank per combination of ranking, term type, term
            // info and collection type.
            sql = "CREATE TABLE UserRankCache (rankingId INTEGER, termType TEXT, termInfo INTEGER, collectionType TEXT, rank INTEGER, score, recvTime INTEGER, PRIMARY KEY(rankingId, termType, termInfo, collectionType));";
            db.execSQL(sql);
            db.setTransactionSuccessful();

        } finally {

            db.endTransaction();

        }
    }

    /**
     * A no-op, so raising DB_VERSION would leave existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // アップグレード時の処理はない
    }
}
