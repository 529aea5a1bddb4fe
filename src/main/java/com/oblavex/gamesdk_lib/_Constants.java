package com.oblavex.gamesdk_lib;

/**
 * _Constants
 * 定数をまとめたクラス
 */
class _Constants
{
    // API のバージョン
    public static final String API_VERSION = "1.0";

    // SDKの設定などを格納したファイル
    public static final String RANKING_SETTINGS_FILE = "RankingSettingsFile.json";

    // ローカルデータベースのファイル名
    public static final String LOCAL_DB_FILE_NAME = "__oblavex_cache__";

    // テスト関係の変数を設定するファイル名
    public static final String TEST_PARAMS_FILE_NAME = "__oblavex_test_params__";

}
