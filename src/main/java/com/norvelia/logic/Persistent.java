package com.norvelia.logic;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.norvelia.App;
import com.norvelia.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Persistent {

	private static Persistent instance = null;
	private static Context context = null;

	private static final String PERSISTENT_PATH = "persistenttuner";
	private static final String PERSISTENT_FILE = "data.json";
	
	// Is PRO version been activated?
	public boolean isPro = false;
	// Is it the first start of the application
	public boolean firstStart = true;
	// Should the tutorial be displayed
	public boolean tutorial = true;
	// Was the application started from notification
	public boolean openFromNotification = false;
	// Tuning that has been default by user
	public Tuning defaultTuning = null;
	// Is Auto tuning default
	public boolean defaultAutoTuning = false;
	// Was full chromatic scale set to default?
	public boolean defaultAdditions = false;
	
	/**
	 * Index into R.array.languagesCodes.
	 */
	public int language = 0;
	
	//0 - notation system, 1 - solfeggio
	public int notationSystem = 0;
	
	public int appVisitCount = 0;
	
	public static Persistent getPersistent() {
		if (instance == null) {
			initialize(App.get().getApplicationContext());
		}
		return instance;
	}

	public static void initialize(Context ctx) {
		final File dataDir = ctx.getDir(PERSISTENT_PATH, Context.MODE_PRIVATE);
		if (dataDir.exists()) {
			final File f = new File(dataDir, PERSISTENT_FILE);
			if (f.exists()) {
				try (FileReader reader = new FileReader(f)) {
					// fromJson returns null for an empty file. In that case defaults are created
					// and written back, as they are for malformed JSON.
					instance = new GsonBuilder().create().fromJson(reader, Persistent.class);
					if (instance == null) {
						instance = new Persistent();
						// save() reads the static context, so it must be set before save() is
						// called.
						context = ctx;
						instance.save();
					}
					context = ctx;
					return;
				} catch (IOException | JsonParseException e) {
					// no problem we will rebuild it
				}
			}
		}
		instance = new Persistent();
		context = ctx;
		instance.save();
	}

	/**
	 * Always writes the static instance, not this. initialize must have run first so that context
	 * is set.
	 */
	public void save() {
		if (instance == null) {
			throw new RuntimeException("instance of the Persistent data not created");
		}
		final File dataDir = context.getDir(PERSISTENT_PATH, Context.MODE_PRIVATE);
		if(!dataDir.exists()){
			dataDir.mkdirs();
		}
		final File persist = new File(dataDir, PERSISTENT_FILE);		
		try {
			persist.delete();
			Writer writer = new FileWriter(persist);
			new GsonBuilder().create().toJson(instance, writer);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			// no problem we will rebuild it
		}
	}
	
	/**
	 * Reads the file directly without creating the singleton. The stored language is an index into
	 * languagesCodes, and index 0 is used when no file exists or it holds no settings.
	 */
	public static String getCurrentLanguageCode(Context context) {
		final File dataDir = context.getDir(PERSISTENT_PATH, Context.MODE_PRIVATE);
		String[] languageCodes = context.getResources().getStringArray(R.array.languagesCodes);
		if (dataDir.exists()) {
			final File f = new File(dataDir, PERSISTENT_FILE);
			if (f.exists()) {
				try (FileReader reader = new FileReader(f)) {
					Persistent instance = new Gson().fromJson(reader, Persistent.class);
					if (instance != null) return languageCodes[instance.language];
				} catch (IOException | JsonParseException e) {
					e.printStackTrace();
				}
			}
		}
		return languageCodes[0];
	}

}
