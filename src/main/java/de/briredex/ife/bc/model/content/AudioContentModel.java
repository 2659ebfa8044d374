/*
 * Represents one audio track with id, title, artist, runtime and URL, plus an index that stays -1
 * until set. Three static comparators sort tracks by title, index or artist. toString logs the
 * non-null fields and then returns the inherited string.
 */
package de.briredex.ife.bc.model.content;

import de.briredex.ife.bc.logger.L;

import java.util.Comparator;

// this dataType represents one Track

public class AudioContentModel extends ContentItemModel
{
	public String Id;
	public String Title;
	public String Artist;
	public long Runtime = 0;
	public String Url;

	public int Index = -1;

	/**
	 * Uses String.compareTo, so the order is case-sensitive ("Zoo" sorts before "apple") and a
	 * null Title throws NullPointerException; the artist comparator behaves the same way.
	 */
	public static Comparator<AudioContentModel> COMPARE_BY_TITLE = new Comparator<AudioContentModel>()
	{
		public int compare(AudioContentModel one, AudioContentModel other)
		{
			return one.Title.compareTo(other.Title);
		}
	};

	public static Comparator<AudioContentModel> COMPARE_BY_INDEX = new Comparator<AudioContentModel>()
	{
		public int compare(AudioContentModel one, AudioContentModel other)
		{
			// Compares explicitly instead of subtracting. Example: Index 2 against 5 gives -1, and
			// tracks still at -1 sort before indexed ones.
			if(one.Index == other.Index)
				return 0;
			return one.Index < other.Index ? -1 : 1;
		}
	};

	public static Comparator<AudioContentModel> COMPARE_BY_ARTIST = new Comparator<AudioContentModel>()
	{
		public int compare(AudioContentModel one, AudioContentModel other)
		{
			return one.Artist.compareTo(other.Artist);
		}
	};


	public AudioContentModel() {}


	public AudioContentModel(String id, String name, String artist, long runtime, String url)
	{
		Id = id;
		Title = name;
		Artist = artist;
		Runtime = runtime;
		Url = url;

	}



	@Override
	public String toString()
	{
		L.d("AudioModel: ");
		if(Id != null)
			L.d("Id: " + Id);
		if(Title != null)
			L.d("Title: " + Title);
		if(Artist != null)
			L.d("Artist: " + Artist);

		L.d("Runtime: " + String.valueOf(Runtime));

		if(Url != null)
			L.d("Url: " + Url);

		return super.toString();
	}
}
