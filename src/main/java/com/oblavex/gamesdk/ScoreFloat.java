/*
 * Wraps a float score for the Score interface. Its JSON form is the float's four big-endian IEEE
 * 754 bytes written as eight lowercase hex digits, and the String constructor reads that form
 * back. toString shortens the text for display, while compareTo and equals compare the raw float.
 */
package com.oblavex.gamesdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

/**
 * Float型スコアを表すクラス。 単精度浮動小数点数(float)のスコアに対応。
 */
public class ScoreFloat implements Score, Serializable {
	private static final long serialVersionUID = 7766447790312749835l;

	private float score;

	public ScoreFloat(float f) {
		score = f;
	}

	/**
	 * JSONObject(文字列)からScoreFloatオブジェクトを生成。
	 * 
	 * @param jsonObject
	 *            JSONObject(文字列)
	 */
	public ScoreFloat(String jsonObject) {
		// Input that is not exactly eight characters leaves score at its default of 0.0f.
		if (jsonObject.length() != 8) // 表現できない。不正な入力。
			return;

		try {
			char[] c = jsonObject.toCharArray();
			byte[] b = new byte[4];

			// Each pair of hex digits becomes one byte, high nibble first, e.g. "3f800000" gives
			// the bytes 3f 80 00 00, which readFloat reads as 1.0f.
			for (int i = 0, j = 0; i < 4; i++) {
				int n = 0;
				if (c[j] >= '0' && c[j] <= '9')
					n = c[j++] - '0';
				else
					n = c[j++] - 'a' + 10;
				n <<= 4;
				if (c[j] >= '0' && c[j] <= '9')
					n |= c[j++] - '0';
				else
					n |= c[j++] - 'a' + 10;
				b[i] = (byte) n;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			score = dis.readFloat();
		} catch (Exception e) {

		}
	}

	/**
	 * スコアの取得。
	 * 
	 * @return float型スコア
	 */
	public float getScore() {
		return score;
	}

	public String toString() {
		String s = Float.toString(score);
		// Limits the text to about 8 characters: if the dot is at position 7 or later only the
		// integer part is kept, otherwise the text is cut to 8 characters. An exponent such as
		// "E7" is kept whole and only the digits before it are cut.
		int epos = s.indexOf('E');
		String exponent = epos >= 0 ? s.substring(epos) : "";
		s = s.substring(0, s.length() - exponent.length());
		// For example, "1.2345678E7" splits into "1.2345678" and "E7"; with 9 > 6 and the dot at
		// 1, the digits are cut to "1.2345", giving "1.2345E7".
		if (s.length() > 8 - exponent.length()) {
			int dotpos = s.indexOf('.');
			if (dotpos >= 0) {
				if (dotpos >= 7)
					s = s.substring(0, dotpos);
				else
					s = s.substring(0, 8 - exponent.length());
			}
		}

		return s + exponent;
	}

	/**
	 * A Score of another class compares as equal (0) rather than throwing.
	 */
	public int compareTo(Score score) {
		// 型違い
		if (!(score instanceof ScoreFloat))
			return 0;

		float s = ((ScoreFloat) score).score;
		if (this.score > s) {
			return 1;
		}

		if (this.score < s) {
			return -1;
		}

		return 0;
	}

	public Object getPrimitiveObject() {
		return score;
	}

	/**
	 * Reverses the String constructor, e.g. 1.0f gives "3f800000"; it returns null if writing the
	 * bytes throws.
	 */
	public Object getJSONObject() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeFloat(score);

			byte[] b = baos.toByteArray();

			StringBuilder sb = new StringBuilder(8);

			for (int i = 0; i < 4; i++) {
				// Masking is needed because bytes are signed: 0x80 is -128, and -128 >> 4 is -8,
				// which the mask turns back into 8.
				int n = (b[i] >> 4) & 0x0f;
				if (n > 9)
					sb.append((char) ('a' + (n - 10)));
				else
					sb.append((char) ('0' + n));
				n = b[i] & 0x0f;
				if (n > 9)
					sb.append((char) ('a' + (n - 10)));
				else
					sb.append((char) ('0' + n));

			}

			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ScoreFloat))
			return false;

		return ((ScoreFloat) obj).score == score;
	}
}
