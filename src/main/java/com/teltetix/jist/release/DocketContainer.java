package com.teltetix.jist.release;

import java.util.ArrayList;
import java.util.List;

/**
 * Dockets are kept newest first by timestamp in the first docketCount slots.
 */
public class DocketContainer {
	Docket[] docketList;
    ProfilePicContainer picContainer;
	int docketCount=0;
	int containerSize=4;
	
	public DocketContainer(){
		docketList = new Docket[containerSize];
		for(int i=0; i<containerSize; i++){
			docketList[i]=null;
		}

        picContainer = new ProfilePicContainer();
	}

    public boolean hasUserPic(String userID){
		if(userID==null){
			return false;
		}else{
        	return(this.picContainer.doesUserPicExist(userID));
        }
    }

    public void addProfilePic(ProfilePic tempPic){
        this.picContainer.addUserProfilePic(tempPic.userID, tempPic);
    }

    public ProfilePic getProfilePic(String userID){
        return(this.picContainer.getUserPic(userID));
    }
	
	/**
	 * The array grows before sorting, so insertionSort always has a free slot at docketCount.
	 */
	public void addDocket(Docket newDocket){
		if(docketCount<containerSize){
			if(docketCount==0){
				docketList[docketCount]=newDocket;
			}else{
				insertionSort(newDocket);
			}
			docketCount++;
		}else{
			//  double the size of the list first, then add the docket
			Docket[] tempList = new Docket[containerSize*2];
			for(int i=0; i<containerSize; i++){
				tempList[i]=docketList[i];
			}
			docketList = tempList;
			containerSize*=2;
			insertionSort(newDocket);
			docketCount++;
		}
	}

    /**
     * The first docket with a matching ID is updated and moved to its place by timestamp. An
     * unknown ID is ignored without error.
     */
    public void updateDocket(Docket newDocket){
        /*
         * To find which Docket needs to be updated, take the ID from the
         * newDocket and update the Docket with the same ID, if there is one.
         */
        String tempID = newDocket.getID();
        int pos = -1;
        //  loop to find the existing Docket.
        for(int i=0; i<docketCount; i++){
            if(docketList[i].getID().equals(tempID)){
                pos = i;
                break;
            }
        }
        //  check to see if the Docket was found. If not, fail the update.
        if(pos!=-1) {
            //  update the docket, then take it out and sort it back in by its new timestamp
            Docket updated = docketList[pos];
            updated.updateDocket(newDocket);
            System.arraycopy(docketList, pos+1, docketList, pos, docketCount-pos-1);
            docketList[--docketCount] = null;
            addDocket(updated);
        }
    }

	//  Keeps the dockets sorted newest first, scanning from the end of the array.
	private void insertionSort(Docket newDocket){
		Long newTimeStamp = newDocket.getTimeStampLong();
		boolean found = false;
		//	spotCheck is the position in the array
		int spotCheck = docketCount-1;
		
		// Older entries shift one slot right until one with an equal or newer timestamp is met.
		// For example, [30,20,10] plus 25 gives [30,25,20,10], and an equal timestamp lands after
		// the existing one.
		while(!found){
			if((spotCheck<0)){
				found=true;
			}else if(docketList[spotCheck].getTimeStampLong()<newTimeStamp){
				docketList[spotCheck+1]=docketList[spotCheck];
                docketList[spotCheck] = newDocket;
			}else{
				//	put at current cursor and dismiss sort.
                docketList[spotCheck+1] = newDocket;
				found=true;
			}
			spotCheck--;
		}
	}

	public Docket getDocket(int x){
		// The check is against capacity, not count, so slots past docketCount return null. A
		// negative x throws.
		if(x<docketList.length){
			return(docketList[x]);
		}else{
			//	TODO - make this an exception for OoB
			return(null);
		}
	}
	
	public int getCount(){
		return(docketCount);
	}
	
	public void destroyView(){
		for(int i=0; i<docketCount; i++){
			(docketList[i]).destroyView();
		}
        picContainer.destroyView();
	}

    /**
     * IDs come out in sorted order, newest first.
     */
    public List<String> getIDlist(){
        List<String> returnThis = new ArrayList<String>();
        for(int i =0; i<docketCount; i++){
            returnThis.add(i, getDocket(i).getID());
        }
        return(returnThis);
    }
}
