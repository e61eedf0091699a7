/*
 * Looks up Android string resource ids for numeric error codes given as decimal text, using one
 * static HashMap shared by the whole process. The map starts empty, so populateCodes must run
 * before getResId returns anything but null. Keys match only as exact strings: "1100" finds an
 * entry, while "01100" or "1100 " do not.
 */
package com.valrelia.android;

import com.valrelia.android.utils.ResourceIds;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeMap {
	
	/**
	 * Filled only by populateCodes; a HashMap without synchronization, so filling it while another
	 * thread reads it is not coordinated.
	 */
	private static final Map<String, Integer> codeResIds = new HashMap<String,Integer>();
	
	/**
	 * Registers three code ranges: 1100 to 1110 plus 1112, 1201 to 1221, and 1251 to 1255. Calling
	 * it again rewrites the same pairs, because put replaces the existing value.
	 */
	public static void populateCodes(){
		codeResIds.put("1100", ResourceIds.string.error1100);
		codeResIds.put("1101", ResourceIds.string.error1101);
		codeResIds.put("1102", ResourceIds.string.error1102);
		codeResIds.put("1103", ResourceIds.string.error1103);
		codeResIds.put("1104", ResourceIds.string.error1104);
		codeResIds.put("1105", ResourceIds.string.error1105);
		codeResIds.put("1106", ResourceIds.string.error1106);
		codeResIds.put("1107", ResourceIds.string.error1107);
		codeResIds.put("1108", ResourceIds.string.error1108);
		codeResIds.put("1109", ResourceIds.string.error1109);
		codeResIds.put("1110", ResourceIds.string.error1110);
		codeResIds.put("1112", ResourceIds.string.error1112);
		
		codeResIds.put("1201", ResourceIds.string.error1201);
		codeResIds.put("1202", ResourceIds.string.error1202);
		codeResIds.put("1203", ResourceIds.string.error1203);
		codeResIds.put("1204", ResourceIds.string.error1204);
		codeResIds.put("1205", ResourceIds.string.error1205);
		codeResIds.put("1206", ResourceIds.string.error1206);
		codeResIds.put("1207", ResourceIds.string.error1207);
		codeResIds.put("1208", ResourceIds.string.error1208);
		codeResIds.put("1209", ResourceIds.string.error1209);
		codeResIds.put("1210", ResourceIds.string.error1210);
		codeResIds.put("1211", ResourceIds.string.error1211);
		codeResIds.put("1212", ResourceIds.string.error1212);
		codeResIds.put("1213", ResourceIds.string.error1213);
		codeResIds.put("1214", ResourceIds.string.error1214);
		codeResIds.put("1215", ResourceIds.string.error1215);
		codeResIds.put("1216", ResourceIds.string.error1216);
		codeResIds.put("1217", ResourceIds.string.error1217);
		codeResIds.put("1218", ResourceIds.string.error1218);
		codeResIds.put("1219", ResourceIds.string.error1219);
		codeResIds.put("1220", ResourceIds.string.error1220);
		codeResIds.put("1221", ResourceIds.string.error1221);
		
		codeResIds.put("1251", ResourceIds.string.error1251);
		codeResIds.put("1252", ResourceIds.string.error1252);
		codeResIds.put("1253", ResourceIds.string.error1253);
		codeResIds.put("1254", ResourceIds.string.error1254);
		codeResIds.put("1255", ResourceIds.string.error1255);
	}

	/** The string resource id of a code's decimal text, or null when it has none. */
	public static Integer getResId(String code) {
		// A code outside those ranges, for example "1111", finds no entry and yields null.
		return codeResIds.get(code);
	}
}
