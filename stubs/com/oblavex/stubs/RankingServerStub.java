/*
 * A stand-in for the ranking server, which is a game's server and is not rebuilt here. It answers
 * the SDK's JSON commands and its sign-up pages on the address that
 * src/main/assets/RankingSettingsFile.json names, keeps everything in memory and computes each
 * answer from what it was sent. The tests and the example start and stop it.
 */
package com.oblavex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingServerStub {
	static final String SETTINGS_FILE = "src/main/assets/RankingSettingsFile.json";

	private static class Player {
		String userId, terminalId, name, country;
		/** rankingId -> (AppID, or 0 where the UpdateType keeps one score) -> score */
		Map<Integer, Map<Integer, Number>> scores = new HashMap<Integer, Map<Integer, Number>>();
		List<Integer> achievements = new ArrayList<Integer>();
	}

	private final URI entryPoint;
	private final String signUpPath;
	private final Map<Integer, JSONObject> rankings = new HashMap<Integer, JSONObject>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private HttpServer server;

	public RankingServerStub() throws IOException, JSONException {
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(SETTINGS_FILE)), StandardCharsets.UTF_8));
		JSONArray rankingSettings = settings.getJSONArray("RankingSettings");
		for (int i = 0; i < rankingSettings.length(); i++) {
			rankings.put(rankingSettings.getJSONObject(i).getInt("id"), rankingSettings.getJSONObject(i));
		}
		entryPoint = URI.create(settings.getString("CommandEntryPoint"));
		signUpPath = URI.create(settings.getString("SignUpURL")).getPath();
	}

	/** Serves until stop(); a later start() serves the same players again. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(entryPoint.getHost(), entryPoint.getPort()), 0);
		server.createContext(entryPoint.getPath(), this::handleCommands);
		server.createContext(signUpPath, this::handleSignUp);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers a new player as the sign-up pages do; answers {userId, terminalId}. */
	public synchronized String[] register(String name, String country) {
		Player p = new Player();
		p.userId = UUID.randomUUID().toString();
		p.terminalId = UUID.randomUUID().toString();
		p.name = name;
		p.country = country;
		players.put(p.userId, p);
		return new String[] { p.userId, p.terminalId };
	}

	/** The score that the server holds for the player in the ranking, or null. */
	public synchronized Number scoreOf(String userId, int rankingId) {
		Player p = players.get(userId);
		return p == null ? null : total(p, rankingId);
	}

	private void handleCommands(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			reply(ex, 200, null, answer(new JSONObject(body)).toString());
		} catch (JSONException e) {
			reply(ex, 400, null, "");
		}
	}

	private synchronized JSONObject answer(JSONObject request) throws JSONException {
		Player p = players.get(request.optString("UserID"));
		if (p != null && !p.terminalId.equals(request.optString("TerminalID"))) {
			p = null;
		}
		JSONArray commands = request.getJSONArray("Commands");
		JSONArray results = new JSONArray();
		for (int i = 0; i < commands.length(); i++) {
			JSONObject command = commands.getJSONObject(i);
			JSONObject params = command.optJSONObject("params");
			if (params == null) {
				params = new JSONObject();
			}
			results.put(p == null ? result("UserAuthFailed")
					: run(p, command.getString("method"), params, request.optInt("AppID")));
		}
		return new JSONObject().put("Results", results);
	}

	private JSONObject run(Player p, String method, JSONObject params, int appId) throws JSONException {
		JSONObject ok = result("OK");
		switch (method) {
		case "GetUserInfo":
			return ok.put("name", p.name).put("properties", new JSONObject().put("country", p.country));
		case "GiveAchievement":
			JSONArray ids = params.getJSONArray("achievementIdList");
			for (int i = 0; i < ids.length(); i++) {
				if (!p.achievements.contains(ids.getInt(i))) {
					p.achievements.add(ids.getInt(i));
				}
			}
			return ok;
		case "GetAchievementState":
			return ok.put("state", new JSONArray(p.achievements));
		case "WithdrawUser":
			players.remove(p.userId);
			return ok;
		}
		int rankingId = params.optInt("rankingId");
		JSONObject ranking = rankings.get(rankingId);
		if (ranking == null) {
			return result("InvalidRankingId");
		}
		switch (method) {
		case "PostScore":
			post(p, ranking, params, appId);
			return ok.put("score", toJSON(ranking, total(p, rankingId)));
		case "GetRank":
			int rank = rankOf(p, ranking);
			return rank == 0 ? ok.put("rank", 0) : ok.put("rank", rank).put("score", toJSON(ranking, total(p, rankingId)));
		case "GetRankingTable":
			return table(ranking, ok);
		}
		return result("UnknownMethod");
	}

	private static JSONObject result(String code) throws JSONException {
		return new JSONObject().put("result", code);
	}

	/** Stores a score by the ranking's UpdateType. */
	private void post(Player p, JSONObject ranking, JSONObject params, int appId) throws JSONException {
		String updateType = ranking.getString("UpdateType");
		boolean isFloat = ranking.getString("ScoreType").equals("FLOAT");
		Number score = isFloat ? (Number) Float.intBitsToFloat((int) Long.parseLong(params.getString("score"), 16))
				: (Number) params.getLong("score");
		Map<Integer, Number> perApp = p.scores.get(ranking.getInt("id"));
		if (perApp == null) {
			perApp = new HashMap<Integer, Number>();
			p.scores.put(ranking.getInt("id"), perApp);
		}
		int key = updateType.equals("TOTAL_OF_EACH_APPS_HIGHEST") ? appId : 0;
		Number old = perApp.get(key);
		if (old == null) {
			perApp.put(key, score);
		} else if (updateType.equals("INCREASE")) {
			perApp.put(key, add(old, score));
		} else if (better(ranking, score, old) > 0) {
			perApp.put(key, score);
		}
	}

	private static Number add(Number a, Number b) {
		return a instanceof Float ? (Number) (a.floatValue() + b.floatValue()) : (Number) (a.longValue() + b.longValue());
	}

	private static Number total(Player p, int rankingId) {
		Map<Integer, Number> perApp = p.scores.get(rankingId);
		if (perApp == null || perApp.isEmpty()) {
			return null;
		}
		Number sum = null;
		for (Number n : perApp.values()) {
			sum = sum == null ? n : add(sum, n);
		}
		return sum;
	}

	/** Above 0 when a is the better score by the ranking's SortType. */
	private static int better(JSONObject ranking, Number a, Number b) {
		int c = a instanceof Float ? Float.compare(a.floatValue(), b.floatValue()) : Long.compare(a.longValue(), b.longValue());
		return ranking.optString("SortType").equals("ASC") ? -c : c;
	}

	private static Object toJSON(JSONObject ranking, Number score) throws JSONException {
		if (ranking.getString("ScoreType").equals("FLOAT")) {
			return String.format("%08x", Float.floatToIntBits(score.floatValue()));
		}
		return score;
	}

	/** 1 + the number of players with a better score; 0 without a score. */
	private int rankOf(Player p, JSONObject ranking) throws JSONException {
		Number own = total(p, ranking.getInt("id"));
		if (own == null) {
			return 0;
		}
		int rank = 1;
		for (Player other : players.values()) {
			Number s = total(other, ranking.getInt("id"));
			if (s != null && better(ranking, s, own) > 0) {
				rank++;
			}
		}
		return rank;
	}

	/** The best ten rows and the number of further players tied with the last of them. */
	private JSONObject table(JSONObject ranking, JSONObject ok) throws JSONException {
		int id = ranking.getInt("id");
		List<Player> ranked = new ArrayList<Player>();
		for (Player p : players.values()) {
			if (total(p, id) != null) {
				ranked.add(p);
			}
		}
		ranked.sort((a, b) -> better(ranking, total(b, id), total(a, id)));
		JSONArray rows = new JSONArray();
		for (int i = 0; i < ranked.size() && i < 10; i++) {
			Player p = ranked.get(i);
			rows.put(new JSONObject().put("name", p.name).put("rank", rankOf(p, ranking)).put("score", toJSON(ranking, total(p, id))));
		}
		int others = 0;
		for (int i = 10; i < ranked.size(); i++) {
			if (better(ranking, total(ranked.get(i), id), total(ranked.get(9), id)) == 0) {
				others++;
			}
		}
		return ok.put("ranking", rows).put("otherUserNum", others);
	}

	/**
	 * ?country=CC&language=LL asks for a nickname at CC; CC?name=NICK registers the player; both
	 * end in a redirect, the last to done?result=... that the SDK's SignUpActivity reads.
	 */
	private void handleSignUp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int n = pair.indexOf('=');
			if (n > 0) {
				query.put(pair.substring(0, n), URLDecoder.decode(pair.substring(n + 1), "UTF-8"));
			}
		}
		String place = path.substring(signUpPath.length());
		if (place.isEmpty()) {
			reply(ex, 302, "inputname:" + signUpPath + query.get("country"), "");
		} else if (place.equals("done")) {
			reply(ex, 200, null, "<html><body>" + query.get("result") + "</body></html>");
		} else {
			String name = query.get("name");
			if (name == null || name.isEmpty()) {
				reply(ex, 302, signUpPath + "done?result=NG", "");
				return;
			}
			String[] ids = register(name, place);
			reply(ex, 302, signUpPath + "done?result=OK&userId=" + ids[0] + "&terminalId=" + ids[1] + "&name="
					+ URLEncoder.encode(name, "UTF-8"), "");
		}
	}

	private static void reply(HttpExchange ex, int status, String location, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (location != null) {
			ex.getResponseHeaders().set("Location", location);
		}
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
