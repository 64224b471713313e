/*
 * Holds one instrument tuning: per-string note names plus the lowest and highest accepted note
 * names. All three are resolved to Hz at construction through Constants.notedFrequencies, so that
 * table must be loaded first. Index i of every list refers to the same string. In left-hand mode
 * all six lists are reversed together. The getters return solfège names when the user's notation
 * system is 1, and equals compares everything except remark and isLeftHandMode.
 */
package com.norvelia.logic;

import com.norvelia.App;
import com.norvelia.settings.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Tuning {

	public final String name;
	public final String tuning;
	public final List<String> frequencies = new ArrayList<String>();
	public final List<String> lowFrequencies = new ArrayList<String>();
	public final List<String> highFrequencies = new ArrayList<String>();
	
	// String frequencies -> double frequencies
	public List<Double> f = new ArrayList<Double>();
	public List<Double> fLow = new ArrayList<Double>();
	public List<Double> fHigh = new ArrayList<Double>();
	
	public final String[] instruments;
	public final String remark;
	
	/**
	 * Read once in the constructor, so changing the setting later does not reorder an existing
	 * instance.
	 */
	public boolean isLeftHandMode = false;

	public Tuning(String name, String tuning, List<String> frequencies, List<String> lowFreq, List<String> highFreq, String instruments, String remark) {
		this.name = name;
		this.tuning = tuning;
		this.frequencies.addAll(frequencies);
		this.lowFrequencies.addAll(lowFreq);
		this.highFrequencies.addAll(highFreq);
		isLeftHandMode = App.get().getMemory().isLeftHandMode();
		
		// Conversion string -> double
		for(int i=0; i<this.frequencies.size(); i++){
			// Only the string note is normalized, e.g. "AA4" looks up "A4" and gets the same Hz.
			// Low and high names are looked up as written.
			this.f.add(Constants.notedFrequencies.get(parseDoublePairNotes(this.frequencies.get(i))));
			this.fLow.add(Constants.notedFrequencies.get(this.lowFrequencies.get(i)));
			this.fHigh.add(Constants.notedFrequencies.get(this.highFrequencies.get(i)));
		}
		
		// E.g. "Ukulele,Guitar" gives two entries.
		this.instruments = instruments.split(",");
		this.remark = remark;
		
		// in left hand mode: invert tuning array
		if (isLeftHandMode){
			Collections.reverse(this.frequencies);
			Collections.reverse(this.lowFrequencies);
			Collections.reverse(this.highFrequencies);
			Collections.reverse(this.f);
			Collections.reverse(this.fLow);
			Collections.reverse(this.fHigh);
		}
	}
	
	// notation system 1 is solfeggio
	public List<String> getNotationFrequencies(){
		// Returns a new converted list in solfège mode, but otherwise the mutable field itself.
		if(UserSettings.get().getNotationSystem() == 1)
			return changeToSolmization(frequencies);
		else
			return frequencies;
	}
	
	public List<String> getNotationLowFrequencies(){
		if(UserSettings.get().getNotationSystem() == 1)
			return changeToSolmization(lowFrequencies);
		else
			return lowFrequencies;
	}
	
	public List<String> getNotationHighFrequencies(){
		if(UserSettings.get().getNotationSystem() == 1)
			return changeToSolmization(highFrequencies);
		else
			return highFrequencies;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Tuning other = (Tuning) obj;
		if (!f.equals(other.f))
			return false;
		if (!fLow.equals(other.fLow))
			return false;
		if (!fHigh.equals(other.fHigh))
			return false;
		if (!frequencies.equals(other.frequencies))
			return false;
		if (!highFrequencies.equals(other.highFrequencies))
			return false;
		if (!lowFrequencies.equals(other.lowFrequencies))
			return false;
		if (!Arrays.equals(instruments, other.instruments))
			return false;
		if (!name.equals(other.name))
			return false;
		if (!tuning.equals(other.tuning))
			return false;
		return true;
	}

	/**
	 * Collapses a doubled letter prefix, e.g. "CC3" to "C3". replace affects every occurrence, and
	 * null, empty or other names come back unchanged.
	 */
	public static String parseDoublePairNotes(String note){
		if(note != null && !note.isEmpty())
			if(note.startsWith("AA"))
				return note.replace("AA", "A");
			else if(note.startsWith("CC"))
				return note.replace("CC", "C");
			else if(note.startsWith("EE"))
				return note.replace("EE", "E");
			else if(note.startsWith("GG"))
				return note.replace("GG", "G");
			else
				return note;
		else
			return note;
				
	}

	/**
	 * Octave digits are dropped, e.g. "A#4" becomes "La#". Two-character prefixes are tested
	 * before their single letter, since otherwise "A#4" would match "A" and become "La".
	 */
	private List<String> changeToSolmization(List<String> noteList) {
		List<String> solmizationList = new ArrayList<String>();
		for(String note:noteList){
			// A name matching no branch, such as "Fb4", adds nothing, so the result can be shorter
			// than the input and lose index alignment.
			if (note != null && !note.isEmpty()) {
				if(note.startsWith("A#"))
					solmizationList.add("La#");
				else if(note.startsWith("AA"))
					solmizationList.add("LaLa");
				else if(note.startsWith("A"))
					solmizationList.add("La");
				else if(note.startsWith("B"))
					solmizationList.add("Si");
				else if(note.startsWith("D#"))
					solmizationList.add("Re#");
				else if(note.startsWith("D"))
					solmizationList.add("Re");
				else if(note.startsWith("C#"))
					solmizationList.add("Do#");
				else if(note.startsWith("CC"))
					solmizationList.add("DoDo");
				else if(note.startsWith("C"))
					solmizationList.add("Do");
				else if(note.startsWith("E#"))
					solmizationList.add("Mi#");
				else if(note.startsWith("EE"))
					solmizationList.add("MiMi");
				else if(note.startsWith("E"))
					solmizationList.add("Mi");
				else if(note.startsWith("F#"))
					solmizationList.add("Fa#");
				else if(note.startsWith("G#"))
					solmizationList.add("Sol#");
				else if(note.startsWith("GG"))
					solmizationList.add("SolSol");
				else if(note.startsWith("G"))
					solmizationList.add("Sol");
				// only F followed by an octave digit
				else if(note.startsWith("F") && Character.isDigit(note.charAt(1)))
					solmizationList.add("Fa");
			} else
				solmizationList.add(note);
		}
		return solmizationList;
	}
}
