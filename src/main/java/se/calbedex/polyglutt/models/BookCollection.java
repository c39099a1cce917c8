/*
 * Represents a named shelf of books, built from a JSON object that carries both a list of positive
 * book ids and a list of embedded book objects. The books can be replaced later through setBooks.
 * The collection's type decides how getBookCollectionName produces a display name: predefined
 * favorites and names starting with '_' are looked up through ILTAPI string resources, while other
 * names are shown as stored. The books list is transient and can be null, so numberOfBooks and
 * notEmpty treat a missing list as empty. Collections compare equal by collectionId only.
 */
package se.calbedex.polyglutt.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.calbedex.polyglutt.services.ILTAPI;

public class
	BookCollection
	implements Serializable
{
	public int         collectionId;
	private String     name;
	public String      image;
	public String      type;
	/**
	 * Holds only ids greater than zero when built from JSON; zero, negative and non-numeric
	 * entries are dropped.
	 */
	public ArrayList<Integer>
		               bookIds;
	/**
	 * Transient, so it is not kept by Java serialization and is null after deserialization;
	 * numberOfBooks and notEmpty then report no books.
	 */
	public transient ArrayList<Book>
		               books;
	public String      mainLanguage;
	
	public
	BookCollection() {}
	
	/**
	 * The new collection shares the same bookIds and books list objects as the source, so adding
	 * or removing books through either one shows up in both.
	 */
	public
	BookCollection(BookCollection incoming_bookCollection)
	{
		// copy constructor
		
		if (incoming_bookCollection != null)
		{
			this.collectionId            = incoming_bookCollection.collectionId;
			this.name                    = incoming_bookCollection.name;
			this.image                   = incoming_bookCollection.image;
			this.type                    = incoming_bookCollection.type;
			this.mainLanguage            = incoming_bookCollection.mainLanguage;
			this.books                   = incoming_bookCollection.books;
			this.bookIds                 = incoming_bookCollection.bookIds;
		}
	}
	
	public void
	setBookCollectionName(String incoming_name)
	{
		this.name = (incoming_name != null) ? incoming_name : "";
	}
	
	/**
	 * A null or empty name is returned as is before the type is inspected, which also keeps
	 * charAt(0) below from running on an empty string.
	 */
	public String
	getBookCollectionName()
	{
		if ((this.name == null) || (this.name.length() == 0)) return this.name;
		
		// Switching on a null String throws NullPointerException, so a missing type is first
		// turned into "" and then falls into the default branch.
		if (this.type == null) this.type = "";
		
		switch (this.type)
		{
			case "favorite":
				
				return ILTAPI.stringResourceByName("predefined_bookshelf_favorites");
				
			case "userdefined":
				
				return this.name;
				
			case "shared":
				
				return this.name;
				
			// For example, a builtin name "_recent" is looked up as the string resource "recent";
			// a name without a leading underscore is returned unchanged.
			default:
				
				// builtin values
				if (this.name.charAt(0) == '_')
				{
					// localize
					return ILTAPI.stringResourceByName(this.name.substring(1));
				}
				
				// just return the name
				return this.name;
		}
	}
	
	/**
	 * Missing text keys become empty strings via optString, and a missing "id" gives 0. The two
	 * lists are built fresh, so both are non-null even when the JSON arrays are absent.
	 */
	public
	BookCollection(JSONObject incoming_objectDict)
	{
		this();
		
		if (incoming_objectDict != null)
		{
			this.collectionId            = incoming_objectDict.optInt("id");
			this.name                    = incoming_objectDict.optString("name");
			this.image                   = incoming_objectDict.optString("icon");
			this.type                    = incoming_objectDict.optString("type");
			this.mainLanguage            = incoming_objectDict.optString("main_language");
			
			// extract list of bookIds
			JSONArray   json_bookIds = incoming_objectDict.optJSONArray("bookIds");
			ArrayList<Integer> bookIds = new ArrayList<>();
			int         total        = (json_bookIds != null) ? json_bookIds.length() : 0;
			
			for (int index = 0; index < total; ++index)
			{
				int bookId = json_bookIds.optInt(index, 0);
				
				// A bookId of 0 is also what optInt returns for a non-numeric entry, so such
				// entries are skipped along with genuine zero or negative ids.
				if (bookId > 0) bookIds.add(bookId);
			}
			
			this.bookIds = bookIds;
			
			// extract list of books
			JSONArray   json_books = incoming_objectDict.optJSONArray("books");
			ArrayList<Book> books_array = new ArrayList<>();
			int     books_count = (json_books != null) ? json_books.length() : 0;
			
			for (int books_index = 0; books_index < books_count; ++books_index)
			{
				// A non-object entry yields null here; Book(null) still creates a book, with id 0
				// and null strings.
				JSONObject  next_object = json_books.optJSONObject(books_index);
				Book        next_book   = new Book(next_object);
				
				// populate the list
				books_array.add(next_book);
			}
			
			this.books = books_array;
		}
	}
	
	/**
	 * Expects a non-null list; entries of any other type are dropped, so a list of strings gives
	 * an empty books list.
	 */
	public void
	setBooks(List<?> incoming_books)
	{
		// keep only the Book entries of the list
		ArrayList<Book> books_array = new ArrayList<>();
		
		for (Object next_object : incoming_books)
		{
			if (next_object instanceof Book)
			{
				// populate the list
				books_array.add((Book)next_object);
			}
		}
		
		this.books = books_array;
	}
	
	public JSONObject
	toJsonObject()
	{
		JSONObject result = new JSONObject();
		
		try
		{
			result.put("id", this.collectionId);
			result.put("name", this.name);
			result.put("icon", this.image);
			result.put("type", this.type);
			result.put("main_language", this.mainLanguage);
			
			// extract all books
			JSONArray books = new JSONArray();
			
			// numberOfBooks returns 0 when books is null, so the loop writes an empty "books"
			// array instead of failing.
			for (int index = 0; index < this.numberOfBooks(); ++index)
			{
				Book next_book = this.books.get(index);
				
				books.put(next_book.toJsonObject());
			}
			
			result.put("books", books);
		}
		catch (Exception e)
		{
			debug_log(e.getMessage());
		}
		
		return result;
	}
	
	// MARK: - helpers
	
	public boolean
	isUserDefined()
	{
		return this.type.equals("userdefined");
	}
	
	public boolean
	isHistory()
	{
		return this.type.equals("history");
	}
	
	public boolean
	isLocalHistory()
	{
		return this.type.equals("localhistory");
	}
	
	/**
	 * Returns 0 for a null list, which happens after deserialization or with the no-argument
	 * constructor.
	 */
	public int
	numberOfBooks()
	{
		if (this.books == null)
		{
			return 0;
		}
		
		return this.books.size();
	}
	
	public boolean
	notEmpty()
	{
		if (this.books == null)
		{
			return false;
		}
		
		return (this.books.size() != 0);
	}
	
	@Override
	public boolean
	equals(Object incomingObject)
	{
		if (incomingObject instanceof BookCollection)
		{
			BookCollection incoming_bookCollection = (BookCollection)incomingObject;
			
			return (this.collectionId == incoming_bookCollection.collectionId);
		}
		
		return false;
	}
	
	@Override
	public String
	toString()
	{
		return String.format(Locale.getDefault(),
		                     "bookCollection:(%d, %s, %s, %s)",
		                     this.collectionId, this.name, this.image, this.type);
	}
	
	private void
	debug_log(String incoming_message)
	{
		Log.d(this.getClass().getSimpleName(), incoming_message);
	}
}
