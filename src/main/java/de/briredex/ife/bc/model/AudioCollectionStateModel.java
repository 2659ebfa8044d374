/*
 * Keeps playback and shuffle state for one audio collection. Its track ids come from the favorites
 * list when ID is "Favorites", and otherwise from the children list of the collection's DataModel
 * in the FE cache. Shuffle play uses shuffledList as the queue of unplayed ids and
 * alreadyShuffledList as the history. Next moves the queue head onto the history, previous moves
 * the last history entry back to the queue head, and the results are turned back into indices in
 * the source list.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.logger.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioCollectionStateModel
	extends BaseStateModel
{
	private List<String> shuffledList;
	public String ID;
	/**
	 * -1 means no track is selected; otherwise it indexes the favorites list or the children list.
	 */
	public int currentTrackIndex 	= -1;
	public int currentTrackPosition = 0;
	public int currentTrackDuration = 0;
	/**
	 * Ordered history of played ids; reshuffle replaces it with an empty list.
	 */
	private List<String> alreadyShuffledList = new ArrayList<String>();
	private Map<String, Boolean> trackPresence;
	
	/**
	 * ID must be assigned before the lists are built, because both builders read it. A null or
	 * blank id throws IllegalArgumentException.
	 */
	public AudioCollectionStateModel(String containerId) 
	{
		if(containerId == null || containerId.trim().length() == 0)
			throw new IllegalArgumentException();
		
		this.ID = containerId;
		generateShuffledList();
		generatePresenceMap();
		
		L.i("shuffle list size: "+getShuffledList().size());
	}
	
	/**
	 * Reuses the existing map, and every id in the source list starts as false.
	 */
	private void generatePresenceMap()
	{
		if(trackPresence == null)
		{
			trackPresence = new HashMap<String, Boolean>();
		}
		else
		{
			trackPresence.clear();
		}
		
		if(ID.equals("Favorites"))
		{
			if(FE.favorites.audioFavorites()!=null && FE.favorites.audioFavorites().size()>0)
			{
				for(FavoriteItem item : FE.favorites.audioFavorites())
				{
					trackPresence.put(item.getCurrentId(), false);
				}
			}
		}
		else
		{
			if(getModel()!= null && getModel().getChildrenList() != null && getModel().getChildrenList().size()>0)
			{
				for(String id : getModel().getChildrenList())
				{
					trackPresence.put(id, false);
				}
			}
		}
	}
	
	/**
	 * Resolves the index to an id in the source list and returns true only when that id is in the
	 * map with the value true. For favorites, an index past the end also gives false.
	 */
	public boolean isTrackPresent(int index)
	{
		if(ID.equals("Favorites"))
			return trackPresence == null || index >= FE.favorites.audioFavorites().size() || FE.favorites.audioFavorites().get(index) == null || 
				!trackPresence.containsKey(FE.favorites.audioFavorites().get(index).getCurrentId()) 
				|| trackPresence.get(FE.favorites.audioFavorites().get(index).getCurrentId()) == false  ? false : true;
		else
			return trackPresence == null|| getModel() == null || getModel().getChildrenList() == null || 
				getModel().getChildrenList().get(index) == null || 
				!trackPresence.containsKey(getModel().getChildrenList().get(index)) 
				|| trackPresence.get(getModel().getChildrenList().get(index)) == false  ? false : true;
	}
	
	public boolean isTrackPresent(String id)
	{
		return trackPresence == null ||  
			!trackPresence.containsKey(id) 
			|| trackPresence.get(id) == false  ? false : true;
	}

	public void setTrackPresence(String id, Boolean status)
	{
		if(trackPresence != null)
			trackPresence.put(id, status);
	}
	
	/**
	 * Compares, ignoring case, with the collection id that FE marks as current; returns false when
	 * either is null.
	 */
	public Boolean isCurrent() 
	{
		if(FE.currentAudioCollectionId() == null || ID == null)
			return false;
		
		return ID.equalsIgnoreCase(FE.currentAudioCollectionId()) ? true : false;
	}
	
	public int count()
	{
		if(ID.equals("Favorites"))
			return FE.favorites.audioFavorites().size();
		else
			return getModel()!= null && getModel().getChildrenList() != null ? getModel().getChildrenList().size() : 0;
	}
	
	/**
	 * Any lookup failure, such as currentTrackIndex still being -1 after resetState, is caught and
	 * logged, and the empty string is returned instead of null.
	 */
	public String currentTrackId()
	{
		String id = null;
		try
		{
			if(ID.equals("Favorites"))
				id = FE.favorites.audioFavorites().get(currentTrackIndex).getCurrentId();
			else
				id = getModel().getChildrenList().get(currentTrackIndex);
			
		} catch (Exception e)
		{
			L.w("MusicService","Exception: "+ e.getMessage());
		}
		
		L.i("MusicService","id["+ id + "]"); 
		return id == null ? "" : id;
	}
	
	public String currentTrackTitle()
	{
		String title = null;
		try
		{
			title = getModel(currentTrackId()).getTitle();
		} catch (Exception e)
		{
			// no title available; an empty string is returned
		}		
		return title == null ? "" : title;
	}
	
	private DataModel getModel()
	{
		return getModel(ID);
	}
	
	private DataModel getModel(String ID)
	{
		return FE.getDataModelFromCache(ID);
	}
	
	/**
	 * Records a directly chosen track as played. It moves from the queue to the end of the
	 * history, or, if already played, moves to the end of the history. Example: queue [b, c] and
	 * history [a]; selecting c gives queue [b] and history [a, c].
	 */
	public void selectShuffledTrackIndex()
	{
		String id;
		if(ID.equals("Favorites"))
		{
			id = FE.favorites.audioFavorites().get(currentTrackIndex).getCurrentId();
		}
		else
		{
			id= getModel().getChildrenList().get(currentTrackIndex);
		}
		
		if(getShuffledList().indexOf(id) > -1)
		{
			alreadyShuffledList.add(id);
			getShuffledList().remove(id);
		}
		else if(alreadyShuffledList.contains(id))
		{
			alreadyShuffledList.remove(id);
			alreadyShuffledList.add(id);
		}

	}
	
	/**
	 * Example: queue [c, a] and history [b] become queue [a] and history [b, c], and c's index in
	 * the source list is returned.
	 */
	public int getNextRandomTrackIndex()
	{
		if(hasNextRandomTrack())
		{
			List<String> queue = getShuffledList();
			String idNextItemToPlay = queue.get(0);
			L.d("MusicService", "Item to play is " + idNextItemToPlay);
			alreadyShuffledList.add(idNextItemToPlay);
			getShuffledList().remove(0);
			if (!ID.equals("Favorites")) {
				return getModel().getChildrenList().indexOf(idNextItemToPlay);
			} else {
				for (int i = 0; i < FE.favorites.audioFavorites().size(); i++) {
					if (FE.favorites.audioFavorites().get(i).getCurrentId().equals(idNextItemToPlay)) {
						return i; 
					}
				}
			}

		}
		// Returned when the queue is empty or, for favorites, when the dequeued id is no longer in
		// the list.
		return 9999;
	}

	/**
	 *
	 * @return the index of the previous random track. If fewer than two tracks
	 * have been played "-1" will be returned.
	 */
	public int getPrevRandomTrackIndex() {
		if(alreadyShuffledList != null && alreadyShuffledList.size()>1)
		{
			// Example: history [a, b, c] becomes [a, b], c goes back to the front of the queue so
			// next plays it again, and b's index is returned.
			String idPrevItemToPlay = alreadyShuffledList.get(alreadyShuffledList.size()-1);
			alreadyShuffledList.remove(idPrevItemToPlay);

			getShuffledList().add(0,idPrevItemToPlay);

			String idCurrentItem = alreadyShuffledList.get(alreadyShuffledList.size()-1);

			if (!ID.equals("Favorites")) {
				return getModel().getChildrenList().indexOf(idCurrentItem);
			} else {
				for (int i = 0; i < FE.favorites.audioFavorites().size(); i++) {
					if (FE.favorites.audioFavorites().get(i).getCurrentId().equals(idCurrentItem)) {
						return i;
					}
				}
			}
		}


		return -1;

	}
	
	public boolean hasNextRandomTrack()
	{
		L.d("MusicService","hasNextRandomTrack = "+ ((getShuffledList() != null && getShuffledList().size()>0)?"true":"false"));
		return (getShuffledList() != null && getShuffledList().size()>0);
	}

	public boolean hasPrevRandomTrack()
	{
		L.d("MusicService", "hasPrevRandomTrack = " + ((alreadyShuffledList != null && alreadyShuffledList.size() > 0) ? "true" : "false"));
		// Needs two entries, because the last history entry is the current track and the one
		// before it is the target.
		return (alreadyShuffledList != null && alreadyShuffledList.size()>1);
	}

	/**
	 * True only when currentTrackIndex is in range and the id at that index has already been
	 * recorded in the history.
	 */
	public boolean currentIndexIsCorrect() {
		if ("Favorites".equals(ID)) {
			if (currentTrackIndex >= 0 && currentTrackIndex < FE.favorites.audioFavorites().size()) {

				String idCurrentItemToPlay = FE.favorites.audioFavorites().get(currentTrackIndex).getCurrentId();

				return alreadyShuffledList != null && alreadyShuffledList.contains(idCurrentItemToPlay);

			} else {
				return false;
			}

		} else {
			if (currentTrackIndex >= 0 && currentTrackIndex < getModel().getChildrenList().size()) {
				String idCurrentItemToPlay = getModel().getChildrenList().get(currentTrackIndex);
				return alreadyShuffledList != null && alreadyShuffledList.contains(idCurrentItemToPlay);
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Refills the queue from the source list and shuffles it, which also clears the history. When
	 * the source is empty, the queue stays empty and the history is left unchanged.
	 */
	public void generateShuffledList()
	{
		if(getShuffledList().size()>0)
		{
			getShuffledList().clear();
		}

		if("Favorites".equals(ID))
		{
			if(FE.favorites.audioFavorites()!=null && FE.favorites.audioFavorites().size()>0)
			{
				for(FavoriteItem item : FE.favorites.audioFavorites())
				{
					getShuffledList().add(item.getCurrentId());
				}

				reshuffle();
			}
		}
		else
		{
			if(getModel()!= null && getModel().getChildrenList() != null && getModel().getChildrenList().size()>0)
			{
				getShuffledList().addAll(getModel().getChildrenList());
				reshuffle();
			}
		}
	}

	public List<String> getShuffledList() {

		if (shuffledList == null) {
			shuffledList = new ArrayList<String>();
		}

		return shuffledList;
	}

	public void reshuffle(){
		Collections.shuffle(getShuffledList());
		alreadyShuffledList = new ArrayList<String>();
	}
	
	/**
	 * Rebuilds the shuffle queue through generateShuffledList; the presence map is left unchanged.
	 */
	public void resetState() 
	{
		L.d("Audio Collection State Model", "Reset State called");
		currentTrackIndex 	= -1;
		currentTrackPosition = 0;
		currentTrackDuration= 0;

		generateShuffledList();
	}
}
