/*
 * Shows one legal page chosen by the document extra. The credit id gets a fixed set of labels and
 * a button to the rewards screen; other ids are looked up in the bundled NativeLegalDocuments.json
 * asset. A matching document shows its source and verified date, and then render walks it depth
 * first, printing each zh/vi/en object in the current language and each plain string while
 * skipping metadata keys. Any exception raised while building the page goes to error.
 */
package com.veldario.buspassenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegalActivity extends NativeScreen {
	static void open(Context context, String id) {
		context.startActivity(new Intent(context, LegalActivity.class).putExtra("document", id));
	}

	/**
	 * Reads the whole asset into memory in 4 KB chunks and parses it as UTF-8 JSON; both streams
	 * are closed by the try block.
	 */
	static JSONObject asset(Context context, String name) throws Exception {
		try (InputStream in = context.getAssets().open(name);
				ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
			return new JSONObject(out.toString("UTF-8"));
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String id = getIntent().getStringExtra("document");
		// Any id other than privacy or terms gets the third title.
		page("privacy".equals(id) ? "隐私政策" : "terms".equals(id) ? "服务条款" : "业务积分与信用");
		try {
			if ("credit".equals(id)) {
				label("统一信用暂未启用", 20);
				label("实际完成并核实：基础10分", 16);
				label("收到公开有效的4–5星好评：再加5分，共15分", 16);
				label("同一完成事实只计一次；司机同一班次收到多位乘客好评也只补一次5分。", 14);
				label("评价在双方提交后或满7天后公开；公开前不展示对方评分。", 14);
				button("出行奖励", () -> startActivity(new Intent(this, RewardsActivity.class)));
				label("星级只是反馈，不直接增加统一信用分。信用根据多种核实事实累计加扣分，具体分值待确认。", 16);
				return;
			}
			JSONArray documents = asset(this, "NativeLegalDocuments.json")
					.getJSONArray("documents");
			for (int i = 0; i < documents.length(); i++) {
				JSONObject document = documents.getJSONObject(i);
				// Every document with a matching id is shown, not only the first.
				if (!id.equals(document.optString("id"))) continue;
				label(document.optString("sourceURL") + "\n" + t("核对日期") + " "
						+ document.optString("verifiedDate"), 13);
				render(document);
			}
		} catch (Exception error) { error(error); }
	}

	/**
	 * Only objects, arrays and strings produce output; numbers, booleans and nulls are passed
	 * over.
	 */
	private void render(Object value) throws Exception {
		String language = AppLanguage.current(this);
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			if (object.has("zh") && object.has("vi") && object.has("en")) {
				// In zhvi mode, Chinese and Vietnamese are shown one above the other; a language
				// other than zh, vi or en falls back to zh.
				label(language.equals("zhvi") ? object.getString("zh") + "\n" + object.getString("vi")
						: object.optString(language, object.getString("zh")), 16);
				return;
			}
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!Arrays.asList("id", "sourceURL", "verifiedDate", "number", "label",
						"schemaVersion").contains(key)) render(object.get(key));
			}
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) render(array.get(i));
		} else if (value instanceof String) {
			label((String) value, 16);
		}
	}
}
