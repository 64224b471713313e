/*
 * Loads the note-to-frequency table and the list of tunings from the app's assets into static
 * fields, using Gson with a custom adapter for Tuning. Call initializeLocalization before using
 * anything else here: until then both fields are null, and getMaxFreq or getMinFreq would throw.
 * Order also matters inside that method, because each Tuning's constructor looks up its notes in
 * notedFrequencies. So the frequency table must be filled before the tunings file is parsed.
 */
package com.norvelia.logic;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {

	public static final String CHORDS_PACKAGE = "com.ukulelechords";
	
	// HashMap in form A4 : 440.0
	public static Map<String, Double> notedFrequencies = null;
	/**
	 * Filled by initializeLocalization from the chosen tunings asset; null before that call.
	 */
	public static Tuning [] tunings = null;

	// Used to parse Tuning data in file tunings.json
	private static class TuningDeSerializer implements JsonDeserializer<Tuning>, JsonSerializer<Tuning>{

		/**
		 * The keys name, tuning, instruments, frequencies, lowFrequencies and highFrequencies are
		 * required, and a missing one makes obj.get return null and the chained call throw. Only
		 * remark may be absent or JSON null.
		 */
		@Override
		public Tuning deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject obj = json.getAsJsonObject();
			String name = obj.get("name").getAsString();
			String tuning = obj.get("tuning").getAsString();
			String instruments = obj.get("instruments").getAsString();
			JsonElement remarkElement = obj.get("remark");
			String remark = (remarkElement == null || remarkElement.isJsonNull()) ? null : remarkElement.getAsString();
			
			JsonArray freqArray = obj.get("frequencies").getAsJsonArray();
			List<String> frequencies = new ArrayList<String>();
			for(int i=0; i<freqArray.size(); i++){
				frequencies.add(freqArray.get(i).getAsString());
			}
			freqArray = obj.get("lowFrequencies").getAsJsonArray();
			List<String> lowFreq = new ArrayList<String>();
			for(int i=0; i<freqArray.size(); i++){
				lowFreq.add(freqArray.get(i).getAsString());
			}
			freqArray = obj.get("highFrequencies").getAsJsonArray();
			List<String> highFreq = new ArrayList<String>();
			for(int i=0; i<freqArray.size(); i++){
				highFreq.add(freqArray.get(i).getAsString());
			}
			
			// The three lists are passed as parallel arrays: Tuning reads lowFreq and highFreq at
			// each index of frequencies, so they need at least as many entries.
			return new Tuning(name, tuning, frequencies, lowFreq, highFreq, instruments, remark);
		}
		@Override
		public JsonElement serialize(Tuning tuning, Type type, JsonSerializationContext context) {
			JsonObject tuningObject = new JsonObject();
			tuningObject.addProperty("name", tuning.name);
			tuningObject.addProperty("tuning", tuning.tuning);
			// Instruments are joined back into the comma form that deserialize expects, e.g.
			// ["Ukulele","Guitar"] becomes "Ukulele,Guitar," and the substring then drops the
			// trailing comma.
			String str = "";
			for(String i:tuning.instruments)
				str += i + ",";
			tuningObject.addProperty("instruments", str.substring(0, str.length()-1));
			// A null remark is written as JSON null, which deserialize maps back to null.
			tuningObject.addProperty("remark", tuning.remark);
			
			JsonArray freqArray = new JsonArray();
			for(String s:tuning.frequencies){
				freqArray.add(new JsonPrimitive(s));
			}
			tuningObject.add("frequencies", freqArray);
			freqArray = new JsonArray();
			for(String s:tuning.lowFrequencies){
				freqArray.add(new JsonPrimitive(s));
			}
			tuningObject.add("lowFrequencies", freqArray);
			freqArray = new JsonArray();
			for(String s:tuning.highFrequencies){
				freqArray.add(new JsonPrimitive(s));
			}
			tuningObject.add("highFrequencies", freqArray);
			return tuningObject;
		}
		
	}
	
	/**
	 * Picks the first asset whose name contains "tunings" and "-" plus the language, e.g. "de"
	 * matches "tunings-de.json". If none matches, it falls back to tunings.json, and
	 * frequencies.json is shared by every language.
	 */
	public static void initializeLocalization(Context context, String language) throws IOException {
		Gson gson = new GsonBuilder().registerTypeAdapter(Tuning.class, new TuningDeSerializer()).create();

		String file = null;
		for (String fileName : context.getAssets().list("")) {
			if (fileName.contains("tunings") && fileName.contains("-" + language)) {
				file = fileName;
				break;
			}
		}
		if (file == null) {
			file = "tunings.json";
		}
		
		try (InputStreamReader frequencies = new InputStreamReader(context.getAssets().open("frequencies.json"));
			 InputStreamReader tuningsFile = new InputStreamReader(context.getAssets().open(file))) {
			// Must run before the next line so that Tuning constructors find the note frequencies.
			notedFrequencies = gson.fromJson(frequencies, new HashMap<String, Double>().getClass());
			tunings = gson.fromJson(tuningsFile, Tuning[].class);
		}
	}
	
	public static float getMaxFreq() {
		// Starting at 0 means an empty table yields 0.
		double maxFreq = 0;
		for (Double freq : notedFrequencies.values()) {
			if (freq > maxFreq) {
				maxFreq = freq;
			}
		}
		return (float) maxFreq;
	}

	public static float getMinFreq() {
		// With an empty table this stays Double.MAX_VALUE, which the float cast turns into
		// positive infinity.
		double minFreq = Double.MAX_VALUE;
		for (Double freq : notedFrequencies.values()) {
			if (freq < minFreq) {
				minFreq = freq;
			}
		}
		return (float) minFreq;
	}

}
