package com.pp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pp.sdk.foundation.codec.HexGzipUtil;
import com.pp.sdk.foundation.codec.PacketCodec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The stand-in's answers to the SDK's commands (POST .../api/&lt;method&gt;, body
 * {id, client, data{...}, sign}, or for an m9 body the same JSON gzipped and encoded with
 * PacketCodec.encodeDefault). Each answer is {id, state{code 2000000, msg Ok}, data{...}}, worked
 * out from the request and data/catalog.json (apps) and data/settings.json (version, settings).
 */
class Commands {

	static String answer(String method, byte[] body) throws IOException {
		String text = body.length > 2 && body[0] == 'm' && body[1] == '9' ? m9(body) : new String(body, StandardCharsets.UTF_8);
		JsonObject req = JsonParser.parseString(text).getAsJsonObject();
		JsonObject in = req.getAsJsonObject("data"), out = new JsonObject();
		JsonArray apps = read("catalog.json").getAsJsonArray("apps");
		int code = 2000000; // a request missing its parameter gets 4000001
		switch (method) {
		case "resource.app.checkUpdateV1":
			JsonArray updates = new JsonArray();
			for (JsonElement local : in.getAsJsonArray("content")) {
				JsonObject l = local.getAsJsonObject();
				for (JsonElement app : apps) {
					JsonObject a = app.getAsJsonObject();
					if (a.get("packageName").equals(l.get("packageName")) && a.get("versionCode").getAsInt() > l.get("versionCode").getAsInt()) {
						JsonObject u = a.deepCopy();
						u.add("oldVersion", l.get("versionName"));
						updates.add(u);
					}
				}
			}
			list(out, updates);
			break;
		case "op.config.list":
			JsonObject settings = read("settings.json");
			boolean older = version(in.get("version")) < version(settings.get("version"));
			out.add("name", settings.get("version"));
			out.addProperty("count", older ? 1 : 0);
			JsonArray content = new JsonArray();
			if (older) {
				for (String key : settings.getAsJsonObject("settings").keySet()) {
					JsonObject kv = new JsonObject();
					kv.addProperty("key", key);
					kv.add("value", settings.getAsJsonObject("settings").get(key));
					content.add(kv);
				}
			}
			out.add("content", content);
			break;
		case "op.rec.personality.listRelatedApps":
		case "op.rtb.getWdjNavAdList":
			JsonArray others = new JsonArray();
			for (JsonElement app : apps) {
				if (!in.has("appIds") || !in.getAsJsonArray("appIds").contains(app.getAsJsonObject().get("resId"))) {
					others.add(app);
				}
			}
			list(out, others);
			break;
		case "resource.app.get9GameId":
			if (!in.has("appId")) {
				code = 4000001;
				break;
			}
			out.addProperty("count", -1);
			for (JsonElement app : apps) {
				if (app.getAsJsonObject().get("resId").equals(in.get("appId"))) {
					out.add("count", app.getAsJsonObject().get("gameId"));
				}
			}
			break;
		case "log.upload":
			PPServer.logs.add(text);
			break;
		default:
			return null;
		}
		JsonObject reply = new JsonObject(), state = new JsonObject();
		reply.add("id", req.get("id"));
		state.addProperty("code", code);
		state.addProperty("msg", code == 2000000 ? "Ok" : "missing parameter");
		reply.add("state", state);
		reply.add("data", out);
		return reply.toString();
	}

	private static void list(JsonObject out, JsonArray content) {
		out.addProperty("totalCount", content.size());
		out.add("content", content);
		out.addProperty("nextOffset", -1);
		out.addProperty("positionNo", 0);
	}

	private static long version(JsonElement v) {
		try {
			return v.getAsLong();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String m9(byte[] body) {
		return new String(HexGzipUtil.decompressGzip(PacketCodec.decodePacket(body)), StandardCharsets.UTF_8);
	}

	private static JsonObject read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(PPServer.DATA, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
