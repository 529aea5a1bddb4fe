package com.oblavex.gamesdk;

import java.io.Serializable;

/**
 * スコアの型を実装するべきインターフェイス。
 */
public interface Score extends Comparable<Score>, Serializable {
	/**
	 * プリミティブオブジェクトの取得。
	 * 
	 * @return プリミティブオブジェクト
	 */
	public Object getPrimitiveObject();

	/**
	 * JSONObjectの取得。
	 * 
	 * @return JSONObject
	 */
	public Object getJSONObject();
}
