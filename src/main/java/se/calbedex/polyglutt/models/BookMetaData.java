/*
 * Extends the basic book record with catalogue details read from one JSON object: credits,
 * language lists, categories, availability, a type/value property map and series data. The
 * constructor does all the parsing through the private jsonArray helpers, and the other methods
 * only read the parsed fields to answer display and filter questions. Language codes are turned
 * into display names through the shared maps in ILTAPI, and codes missing from a map are dropped.
 * Credit strings are ';'-separated lists whose "Last, First" entries are reversed for display.
 * Flags such as sentence highlighting, reflowable format or right-to-left paging are found by type
 * name in the property map.
 */
package se.calbedex.polyglutt.models;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.services.ILTAPI;

public class
	BookMetaData
	extends Book
{
	public String                 isbn;
	public String                 publisher;
	public String                 publishingYear;    // year
	public String                 pages;
	public String                 duration;          // seconds, as a string
	/**
	 * With a "languages" object this holds the audio codes followed by the video codes, so a code
	 * present in both appears twice. With a plain array it holds that array.
	 */
	public List<String>           languages;         // list of language identifiers (e.g., ar)
	public List<String>           audioLanguages;    // list of language identifiers (e.g., ar)
	public List<String>           videoLanguages;    // list of language identifiers (e.g., ar, de)
	public String                 authors;           // the list of authors, separated by ;
	public String                 illustrators;
	public String                 translators;       // the list of translators, separated by ;
	public String                 narrators;         // the list of narrators, separated by ;
	public String                 keywords;
	public String shortDescription;
	public String                 ages;              // a string
	public String                 mainLanguage;      // this is the main language
	/**
	 * After construction this list starts with mainLanguage whenever mainLanguage is non-empty.
	 */
	public List<String>           textLanguages;     // list of language identifiers (e.g., ar)
	public List<Integer>          categories;        // list of category identifiers
	public String                 availability;      // none, restricted, full
	
	public boolean hasAdditionalContent;
	
	/**
	 * Each value is a String, a Boolean or a List<String>, depending on the JSON value found under
	 * the property's type.
	 */
	public Map<String, Object>    properties;
	
	/**
	 * Transient, so Java serialization drops it; the serie accessors then return "" or 0.
	 */
	public transient JSONObject serie;           // name, readingOrder, id (numeric)
	
	public String                 originalTitle;
	
	/**
	 * Leaves every list, the property map and serie null.
	 */
	BookMetaData() { }
	
	/**
	 * The superclass constructor parses the shared id, uid, title and cover keys before the fields
	 * below are filled.
	 */
	public BookMetaData(JSONObject incoming_objectDict)
	{
		// populate...
		super(incoming_objectDict);
		
		if (incoming_objectDict != null)
		{
			this.isbn                 = incoming_objectDict.optString("isbn");
			this.publisher            = incoming_objectDict.optString("publisher");
			this.publishingYear       = incoming_objectDict.optString("publish_year");
			this.pages                = incoming_objectDict.optString("pages");
			this.duration             = incoming_objectDict.optString("duration");
			
			// "languages" may be an object with separate "audio" and "video" arrays or a plain
			// array; optJSONObject returns null for the array form, which selects the else branch.
			JSONObject json_languages = incoming_objectDict.optJSONObject("languages");
			
			if (json_languages != null)
			{
				// audio and video languages are listed separately
				JSONArray json_audio = json_languages.optJSONArray("audio");
				JSONArray json_video = json_languages.optJSONArray("video");
				
				// combine audio and video languages
				this.languages            = jsonArraysToStringList(json_audio, json_video);
				this.audioLanguages       = jsonArrayToStringList(json_audio);
				this.videoLanguages       = jsonArrayToStringList(json_video);
			}
			else
			{
				// a single list of languages, used as the audio languages
				this.languages            = jsonArrayToStringList(incoming_objectDict.optJSONArray("languages"));
				// audioLanguages is the same list object as languages here, not a copy.
				this.audioLanguages       = this.languages;
				this.videoLanguages       = Collections.emptyList();
			}
			
			// basic strings
			this.authors                  = incoming_objectDict.optString("authors");
			this.illustrators             = incoming_objectDict.optString("illustrators");
			this.translators              = incoming_objectDict.optString("translators");
			this.narrators                = incoming_objectDict.optString("narrators");
			this.keywords                 = incoming_objectDict.optString("keywords");
			this.shortDescription         = incoming_objectDict.optString("short_description");
			this.ages                     = incoming_objectDict.optString("ages");
			
			this.mainLanguage             = incoming_objectDict.optString("main_language");
			
			JSONArray json_text_languages = incoming_objectDict.optJSONArray("text_languages");
			
			// mainLanguage cannot be null here because optString returns "" for a missing key, so
			// the length check is enough. For example, text_languages ["de"] with main_language
			// "ar" becomes ["ar", "de"].
			this.textLanguages            = jsonArrayToStringList(json_text_languages);
			
			// if textLanguages doesn't contain mainLanguage, add it first
			if ((this.mainLanguage.length() > 0) && !this.textLanguages.contains(this.mainLanguage))
			{
				this.textLanguages.add(0, this.mainLanguage);
			}
			
			// Entries that are not numbers become 0 rather than being dropped.
			this.categories               = jsonArrayToIntegerList(incoming_objectDict.optJSONArray("categories"));
			
			this.availability             = incoming_objectDict.optString("availability");    // none, restricted, full
			
			this.hasAdditionalContent     = incoming_objectDict.optBoolean("has_additional_content", false);
			
			// properties: list of type/value pairs
			this.properties               = jsonArrayToTypeValueMap(incoming_objectDict.optJSONArray("properties"));
			
			this.serie                    = incoming_objectDict.optJSONObject("serie");
			
			this.originalTitle            = incoming_objectDict.optString("original_title");
		}
	}
	
	/**
	 * Only the exact lowercase value "full" counts.
	 */
	public boolean
	availabilityIsFull()
	{
		if (this.availability != null)
		{
			return this.availability.equals("full");
		}
		
		return false;
	}
	
	public boolean
	availabilityIsRestricted()
	{
		if (this.availability != null)
		{
			return this.availability.equals("restricted");
		}
		
		return false;
	}
	
	/**
	 * A missing or empty availability is treated like "none"; any value other than "full",
	 * "restricted" or "none" makes all three checks false.
	 */
	public boolean
	availabilityIsNone()
	{
		if (this.availability == null)
		{
			return true;
		}
		
		if (this.availability.length() == 0)
		{
			return true;
		}
		
		if (this.availability.equals("none"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns defaultValue for null, empty or non-numeric text, since Integer.parseInt throws
	 * NumberFormatException for each of these.
	 */
	public int
	parseIntWithDefault(String number, int defaultValue)
	{
		try
		{
			return Integer.parseInt(number);
		}
		catch (NumberFormatException ignored)
		{
		}
		
		return defaultValue;
	}
	
	/**
	 * Returns null for a null duration and "" for zero, negative or unparsable text. Otherwise it
	 * returns minutes and seconds, adding hours only from one hour up: "125" gives 2:05, and
	 * "3725" gives 1:02:05 (3725 % 60 = 5, 3725 / 60 % 60 = 2, 3725 / 3600 = 1). Locale.US keeps
	 * the digits ASCII whatever the device locale.
	 */
	public String
	durationAsHHMMSS()
	{
		if (this.duration == null)
		{
			return null;
		}
		
		int duration = parseIntWithDefault(this.duration, 0);
		
		// bad duration
		if (duration <= 0)
		{
			return "";
		}
		
		// convert duration into seconds, minutes, hours
		int seconds = duration % 60;
		int minutes = (duration / 60) % 60;
		int hours = duration / 3600;
		
		if (hours < 1)
		{
			return String.format(Locale.US, "%d:%02d", minutes, seconds);
		}
		
		return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	}
	
	/**
	 * Shows the raw codes, one per line, in stored order.
	 */
	public String
	languagesAsListedString()
	{
		return ILTApplication.stringByJoiningStringList(this.languages, "\n");
	}
	
	/**
	 * Maps each code to its long name through ILTAPI.languagesCodeToLongMap, keeping the stored
	 * order and skipping codes the map lacks. It returns an empty list while the map is null.
	 */
	public List<String>
	languagesList()
	{
		List<String> languagesList = new ArrayList<>();
		
		Map<String, String> languagesCodeToLongMap = ILTAPI.languagesCodeToLongMap;
		
		if (languagesCodeToLongMap == null)
		{
			return languagesList;
		}
		
		for (String next_value : this.languages)
		{
			// find the long name
			String long_name = languagesCodeToLongMap.get(next_value);
			
			// if failure, continue
			if (long_name == null)
			{
				continue;
			}
			
			// swop in the longname
			next_value = long_name;
			
			// add it
			languagesList.add(next_value);
		}
		
		return languagesList;
	}
	
	public String
	languagesAsPrettyString()
	{
		return ILTApplication.stringByJoiningStringList(this.languagesList(), ", ");
	}
	
	/**
	 * Sorting happens after the lookup, so the order follows the display names, ignoring case,
	 * rather than the codes.
	 */
	public String
	languagesAsSortedPrettyString()
	{
		List<String> pretty_array = this.languagesList();
		
		Collections.sort(pretty_array, String.CASE_INSENSITIVE_ORDER);
		
		return ILTApplication.stringByJoiningStringList(pretty_array, ", ");
	}
	
	public String
	textLanguagesAsListedString()
	{
		return ILTApplication.stringByJoiningStringList(this.textLanguages, "\n");
	}
	
	/**
	 * Same lookup as languagesList, applied to textLanguages.
	 */
	public List<String>
	textLanguagesList()
	{
		List<String> languagesList = new ArrayList<>();
		
		Map<String, String> languagesCodeToLongMap = ILTAPI.languagesCodeToLongMap;
		
		if (languagesCodeToLongMap == null)
		{
			return languagesList;
		}
		
		for (String next_value : this.textLanguages)
		{
			// find the long name
			String long_name = languagesCodeToLongMap.get(next_value);
			
			// if failure, continue
			if (long_name == null)
			{
				continue;
			}
			
			// swop in the longname
			next_value = long_name;
			
			// add it
			languagesList.add(next_value);
		}
		
		return languagesList;
	}
	
	public String
	textLanguagesAsPrettyString()
	{
		return ILTApplication.stringByJoiningStringList(this.textLanguagesList(), ", ");
	}
	
	public String
	textLanguagesAsSortedPrettyString()
	{
		List<String> pretty_array = this.textLanguagesList();
		
		Collections.sort(pretty_array, String.CASE_INSENSITIVE_ORDER);
		
		return ILTApplication.stringByJoiningStringList(pretty_array, ", ");
	}
	
	public String
	audioLanguagesAsListedString()
	{
		return ILTApplication.stringByJoiningStringList(this.audioLanguages, "\n");
	}

	/**
	 * Same lookup as languagesList, applied to audioLanguages.
	 */
	public List<String>
	audioLanguagesList()
	{
		List<String> languagesList = new ArrayList<>();
		
		Map<String, String> languagesCodeToLongMap = ILTAPI.languagesCodeToLongMap;
		
		if (languagesCodeToLongMap == null)
		{
			return languagesList;
		}
		
		for (String next_value : this.audioLanguages)
		{
			// find the long name
			String long_name = languagesCodeToLongMap.get(next_value);
			
			// if failure, continue
			if (long_name == null)
			{
				continue;
			}
			
			// swop in the longname
			next_value = long_name;
			
			// add it
			languagesList.add(next_value);
		}
		
		return languagesList;
	}

	public String
	audioLanguagesAsPrettyString()
	{
		return ILTApplication.stringByJoiningStringList(this.audioLanguagesList(), ", ");
	}

	public String
	audioLanguagesAsSortedPrettyString()
	{
		List<String> pretty_array = this.audioLanguagesList();
		
		Collections.sort(pretty_array, String.CASE_INSENSITIVE_ORDER);
		
		return ILTApplication.stringByJoiningStringList(pretty_array, ", ");
	}
	
	public String
	videoLanguagesAsListedString()
	{
		return ILTApplication.stringByJoiningStringList(this.videoLanguages, "\n");
	}
	
	/**
	 * Same lookup as languagesList, applied to videoLanguages.
	 */
	public List<String>
	videoLanguagesList()
	{
		List<String> languagesList = new ArrayList<>();
		
		Map<String, String> languagesCodeToLongMap = ILTAPI.languagesCodeToLongMap;
		
		if (languagesCodeToLongMap == null)
		{
			return languagesList;
		}
		
		for (String next_value : this.videoLanguages)
		{
			// find the long name
			String long_name = languagesCodeToLongMap.get(next_value);
			
			// if failure, continue
			if (long_name == null)
			{
				continue;
			}
			
			// swop in the longname
			next_value = long_name;
			
			// add it
			languagesList.add(next_value);
		}
		
		return languagesList;
	}
	
	public String
	videoLanguagesAsPrettyString()
	{
		return ILTApplication.stringByJoiningStringList(this.videoLanguagesList(), ", ");
	}
	
	public String
	videoLanguagesAsSortedPrettyString()
	{
		List<String> pretty_array = this.videoLanguagesList();
		
		Collections.sort(pretty_array, String.CASE_INSENSITIVE_ORDER);
		
		return ILTApplication.stringByJoiningStringList(pretty_array, ", ");
	}
	
	/**
	 * Returns the languages list itself when every text language is already in it, and a new list
	 * otherwise. The new list keeps the order of languages and appends the missing text languages:
	 * languages [ar, de] with text [de, sv] gives [ar, de, sv].
	 */
	public List<String>
	audioAndTextLanguages()
	{
		// if text languages is wholly contained within languages (audio), then just return languages
		boolean textLanguages_is_contained_within_audioLanguages = true;
		
		for (String next_language : this.textLanguages)
		{
			if (!this.languages.contains(next_language))
			{
				textLanguages_is_contained_within_audioLanguages = false;
				break;
			}
		}
		
		if (textLanguages_is_contained_within_audioLanguages)
		{
			return this.languages;
		}
		
		// combine the two lists...
		List<String> audioAndTextLanguages = new ArrayList<>(this.languages);
		
		for (String next_language : this.textLanguages)
		{
			if (!audioAndTextLanguages.contains(next_language))
			{
				audioAndTextLanguages.add(next_language);
			}
		}
		
		return audioAndTextLanguages;
	}
	
	/**
	 * A null or empty request matches any book. Otherwise every requested code must be in the
	 * combined audio and text list, and comparing as sets ignores duplicates: a request [ar, de]
	 * against [ar] gives false.
	 */
	public boolean
	audioAndTextLanguagesContainsLanguages(List<String> languages)
	{
		// if null or 0 length, just return true
		if (languages == null)
		{
			return true;
		}

		if (languages.size() == 0)
		{
			return true;
		}
	
		List<String> all_languages = this.audioAndTextLanguages();
		
		if (all_languages == null)
		{
			return false;
		}
		
		if (all_languages.size() == 0)
		{
			return false;
		}
		
		// convert to set
		Set<String> languages_set = new HashSet<>(languages);
		Set<String> book_set = new HashSet<>(all_languages);
		
		return book_set.containsAll(languages_set);
	}
	
	/**
	 * A null language counts as a match.
	 */
	public boolean
	textLanguagesContainsLanguage(String language)
	{
		if (language == null)
		{
			return true;
		}
		
		if (this.textLanguages == null)
		{
			return false;
		}
		
		return this.textLanguages.contains(language);
	}
	
	/**
	 * Same matching rule as above, but checked against audioLanguages only.
	 */
	public boolean
	audioLanguagesContainsLanguages(List<String> languages)
	{
		// if null or 0 length, just return true
		if (languages == null)
		{
			return true;
		}

		if (languages.size() == 0)
		{
			return true;
		}

		if (this.audioLanguages == null)
		{
			return false;
		}
		
		if (this.audioLanguages.size() == 0)
		{
			return false;
		}
		
		// convert to set
		Set<String> languages_set = new HashSet<>(languages);
		Set<String> book_set = new HashSet<>(this.audioLanguages);
		
		return book_set.containsAll(languages_set);
	}
	
	/**
	 * Checks against languages, which holds both audio and video codes when the JSON listed them
	 * separately.
	 */
	public boolean
	audioAndVideoLanguagesContainsLanguages(List<String> languages)
	{
		// if null or 0 length, just return true
		if (languages == null)
		{
			return true;
		}

		if (languages.size() == 0)
		{
			return true;
		}

		if (this.languages == null)
		{
			return false;
		}
		
		if (this.languages.size() == 0)
		{
			return false;
		}
		
		// convert to set
		Set<String> languages_set = new HashSet<String>(languages);
		Set<String> book_set = new HashSet<String>(this.languages);
		
		return book_set.containsAll(languages_set);
	}
	
	/**
	 * Splits on ';' and reverses each entry, so "Last, First;Other, Name" becomes "First Last;
	 * Name Other". Spaces after ';' stay attached to the next name.
	 */
	public String
	authorsAsPrettyString()
	{
		return ILTApplication.stringByJoiningStringList(reversePersonNameStringList(this.authors), "; ");
	}
	
	/**
	 * Keeps the stored name order and puts one entry per line.
	 */
	public String
	authorsAsListedString()
	{
		return this.authors.replace(";", "\n");
	}
	
	public String
	illustratorsAsPrettyString()
	{
		return ILTApplication.stringByJoiningStringList(reversePersonNameStringList(this.illustrators), "; ");
	}
	
	public String
	illustratorsAsListedString()
	{
		return this.illustrators.replace(";", "\n");
	}

	public String
	translatorsAsPrettyString()
	{
		return ILTApplication.stringByJoiningStringList(reversePersonNameStringList(this.translators), "; ");
	}
	
	public String
	translatorsAsListedString()
	{
		return this.translators.replace(";", "\n");
	}
	
	/**
	 * Unlike the other pretty strings, this one does not reverse names; it only adds a space after
	 * each ';'.
	 */
	public String
	narratorsAsPrettyString()
	{
		return this.narrators.replace(";", "; ");
	}

	public String
	narratorsAsListedString()
	{
		return this.narrators.replace(";", "\n");
	}
	
	/**
	 * Falls back to the selected service's default audio language when the book has no main
	 * language, and to "" when no service is selected.
	 */
	public String
	getDefaultLanguageKeyForBook()
	{
		// no main language in book?
		if ((this.mainLanguage == null) || (this.mainLanguage.length() <= 0))
		{
			// fall back to the default audio language of the selected service
			if (ILTApplication.selectedService == null)
			{
				return "";
			}
			
			return ILTApplication.selectedService.defaultAudioLanguage;
		}
		
		// use the book-specific language
		return this.mainLanguage;
	}
	
	/**
	 * Each ';'-separated narrator is passed through localizePersonNameWithLanguageSpecification,
	 * so only entries ending in a known "(code)" suffix are reversed and relabelled.
	 */
	public List<String>
	narratorsAsLocalizedList()
	{
		String[] narratorsAsArray = this.narrators.split(";");
		ArrayList<String> result = new ArrayList<>();
		
		for (String next_narrator : narratorsAsArray)
		{
			result.add(this.localizePersonNameWithLanguageSpecification(next_narrator));
		}
		
		return result;
	}
	
	public String
	narratorsAsLocalizedStringList()
	{
		return ILTApplication.stringByJoiningStringList(this.narratorsAsLocalizedList(), "\n");
	}
	
	@Override
	public String
	toString()
	{
		return String.format(Locale.getDefault(),
		                     "bookMetaData:(%d, %s, %s, %s)",
		                     this.bookId, this.title, this.availability, this.ages);
	}
	
	private void
	debug_log(String incoming_message)
	{
		Log.d(this.getClass().getSimpleName(), incoming_message);
	}
	
	/**
	 * Splits on comma plus space and joins the parts in reverse order with single spaces: "Last,
	 * First" gives "First Last" and "A, B, C" gives "C B A". A name without ", " is returned
	 * unchanged.
	 */
	public String
	reversePersonName(String incoming_personName)
	{
		// split by ", "
		String[] components = incoming_personName.split(", ");
		
		if (components.length < 2)
		{
			return incoming_personName;
		}
		
		// reverse order of array
		List<String> reversedComponents = Arrays.asList(components);
		
		Collections.reverse(reversedComponents);
		
		return ILTApplication.stringByJoiningStringList(reversedComponents, " ");
	}
	
	/**
	 * Expects a non-null string. String.split drops trailing empty parts, so a trailing ';' adds
	 * no empty name.
	 */
	public List<String>
	reversePersonNameStringList(String incoming_personNames)
	{
		String[] personNamesAsArray = incoming_personNames.split(";");
		ArrayList<String> result = new ArrayList<>();
		
		for (String next_personName : personNamesAsArray)
		{
			result.add(this.reversePersonName(next_personName));
		}
		
		return result;
	}
	
	/**
	 * Entries without a "type" or without a "value" are skipped, and values other than arrays,
	 * strings or booleans are logged and skipped. Arrays become List<String> through
	 * jsonArrayToStringList. A non-object entry makes getJSONObject throw, which ends the loop
	 * while keeping the pairs already added.
	 */
	private Map<String, Object>
	jsonArrayToTypeValueMap(JSONArray json_array)
	{
		HashMap<String, Object> result = new HashMap<>();
		
		if (json_array == null)
		{
			return result;
		}
		
		try
		{
			for (int array_index = 0; array_index < json_array.length(); ++array_index)
			{
				JSONObject item_object = json_array.getJSONObject(array_index);
				
				String item_key = item_object.optString("type");
				
				if (item_key.length() == 0)
				{
					continue;
				}
				
				Object item_innerValue_object = item_object.opt("value");
				
				if (item_innerValue_object == null)
				{
					continue;
				}
				
				// use alternate method for simple case: an array of strings turned into simple array of strings
				if (item_innerValue_object instanceof JSONArray)
				{
					List<String> valueArray = jsonArrayToStringList((JSONArray)item_innerValue_object);
					
					result.put(item_key, valueArray);
				}
				else if (item_innerValue_object instanceof String)
				{
					// a single string
					String valueString = (String)item_innerValue_object;
					
					result.put(item_key, valueString);
				}
				else if (item_innerValue_object instanceof Boolean)
				{
					// a boolean value
					Boolean valueBoolean = (Boolean)item_innerValue_object;
					
					result.put(item_key, valueBoolean);
				}
				else
				{
					debug_log("jsonArrayToTypeValueMap:unsupported value type");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * optString turns numbers and booleans into their text form, so every entry is kept as a
	 * string.
	 */
	private List<String>
	jsonArrayToStringList(JSONArray json_array)
	{
		List<String> result = new ArrayList<>();
		
		if (json_array == null)
		{
			return result;
		}
		
		for (int index = 0; index < json_array.length(); ++index)
		{
			String nextValue = json_array.optString(index);
			
			result.add(nextValue);
		}
		
		return result;
	}
	
	/**
	 * Appends the second array after the first without removing duplicates; either array may be
	 * null.
	 */
	private List<String>
	jsonArraysToStringList(JSONArray json_array1,
	                       JSONArray json_array2)
	{
		ArrayList<String> result = new ArrayList<>();
		
		if (json_array1 != null)
		{
			for (int index = 0; index < json_array1.length(); ++index)
			{
				String nextValue = json_array1.optString(index);
				
				result.add(nextValue);
			}
		}
		
		if (json_array2 != null)
		{
			for (int index = 0; index < json_array2.length(); ++index)
			{
				String nextValue = json_array2.optString(index);
				
				result.add(nextValue);
			}
		}
		
		return result;
	}
	
	/**
	 * Entries that are not numbers are kept as 0.
	 */
	private List<Integer>
	jsonArrayToIntegerList(JSONArray json_array)
	{
		List<Integer> result = new ArrayList<>();
		
		if (json_array == null)
		{
			return result;
		}
		
		for (int index = 0; index < json_array.length(); ++index)
		{
			int nextValue = json_array.optInt(index, 0);
			
			result.add(nextValue);
		}
		
		return result;
	}
	
	/**
	 * Trims the entry and checks whether its last space-separated word is a "(code)" suffix found
	 * in ILTAPI.languagesCodeToShortMap. If it is, the remaining words are reversed and the
	 * looked-up value is appended in lowercase. For example, "Last, First (ar)" becomes "First
	 * Last" plus the mapped value in parentheses. Entries without a known suffix come back trimmed
	 * but not reversed.
	 */
	private String
	localizePersonNameWithLanguageSpecification(String incoming_personName)
	{
		// get map from code to short names
		Map<String, String> languagesCodeToShortMap = ILTAPI.languagesCodeToShortMap;
		
		if (languagesCodeToShortMap == null)
		{
			// map not loaded, return the name unchanged
			return incoming_personName;
		}
		
		if (incoming_personName == null)
		{
			return incoming_personName;
		}
		
		String trimmed_entry = incoming_personName.trim();
		
		// find sub-string language, if it exists
		String[] array_space = trimmed_entry.split(" ");
		
		// no subelement?  return the trimmed name as is
		if (array_space.length < 2)
		{
			return trimmed_entry;
		}
		
		// get last entry to see if contains (language)
		String last_string = array_space[array_space.length - 1];
		
		// Requires at least two characters between the parentheses, as in "(ar)".
		if (last_string.length() < 4)
		{
			// too short to be a (language) suffix
			return trimmed_entry;
		}
		
		// see if (language) exists as last element
		if ((last_string.charAt(0) == '(') &&
		    (last_string.charAt(last_string.length() - 1) == ')'))
		{
			// get name of short (language) without parentheses
			String short_name = last_string.substring(1, last_string.length() - 1);
			
			// look up name
			String long_name = languagesCodeToShortMap.get(short_name);
			
			// string not found
			if (long_name == null)
			{
				// return the trimmed name as is
				return trimmed_entry;
			}
			
			// ok, nuke language specific name and build up the result name
			long_name = long_name.toLowerCase();
			
			// Drops the suffix word, rejoins the rest with spaces and reverses it as a "Last,
			// First" name.
			String[] array_no_languages_yet = Arrays.copyOf(array_space, array_space.length - 1);
			
			String name_without_language = TextUtils.join(" ", array_no_languages_yet);
			String reversed_name_without_parentheses = reversePersonName(name_without_language);
			
			trimmed_entry = reversed_name_without_parentheses + " (" + long_name + ")";
		}
		
		// return whatever was found
		return trimmed_entry;
	}
	
	/**
	 * Compares with the stored object's equals, so the types must match: a stored Boolean true
	 * equals true, but a stored String "true" does not.
	 */
	private boolean
	propertyTypeHasValue(String incoming_typeName,
	                     Object incoming_valueToCompare)
	{
		// early exit
		if (this.properties == null)
		{
			return false;
		}
		
		Object propertyValue_object = this.properties.get(incoming_typeName);
		
		if (propertyValue_object == null)
		{
			return false;
		}
		
		return propertyValue_object.equals(incoming_valueToCompare);
	}
	
	public boolean
	bookHasSentenceHighlighting()
	{
		return propertyTypeHasValue("sentence_highlighting", true);
	}
	
	public boolean
	bookFormatIsReflowable()
	{
		return this.propertyTypeHasValue("reflowable", true);
	}
	
	public boolean
	bookFormatIsFrog()
	{
		return this.propertyTypeHasValue("frog", true);
	}
	
	public boolean
	pageProgressionDirectionIsRTL()
	{
		return this.propertyTypeHasValue("page_progression_direction", "rtl");
	}
	
	/**
	 * Arrays parsed by jsonArrayToStringList are ArrayList instances, so they pass the check and
	 * are returned as the stored list itself. A caller's changes to that list therefore show up in
	 * properties.
	 */
	public List<String>
	bookPiPVideoLanguages()
	{
		if (this.properties == null)
		{
			return new ArrayList<>();
		}
		
		Object value_object = this.properties.get("picture_in_picture");
		
		if (value_object == null)
		{
			return new ArrayList<>();
		}
		
		if (!(value_object instanceof ArrayList))
		{
			return new ArrayList<>();
		}
		
		return (ArrayList<String>)value_object;
	}
	
	public String
	serieName()
	{
		if (this.serie == null)
		{
			return "";
		}
		
		return this.serie.optString("name", "");
	}
	
	/**
	 * A missing or zero readingOrder gives "", otherwise the number as text.
	 */
	public String
	seriePart()
	{
		int seriePart_integer = this.serieReadingOrder();
		
		if (seriePart_integer == 0)
		{
			return "";
		}
		
		return String.valueOf(seriePart_integer);
	}
	
	public int
	serieId()
	{
		if (this.serie == null)
		{
			return 0;
		}
		
		return this.serie.optInt("id", 0);
	}
	
	public int
	serieReadingOrder()
	{
		if (this.serie == null)
		{
			return 0;
		}
		
		return this.serie.optInt("readingOrder", 0);
	}
	
	/**
	 * Orders books by case-sensitive String.compareTo on title, so uppercase titles sort before
	 * lowercase ones.
	 */
	public static class
		titleComparator
		implements Comparator<BookMetaData>
	{
		@Override
		public int
		compare(BookMetaData a, BookMetaData b)
		{
			return a.title.compareTo(b.title);
		}
	}
	
}
