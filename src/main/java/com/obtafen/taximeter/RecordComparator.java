/*
 * Decides whether a taximeter message can be handled, using state 0 (undecided), 1 (accepted) or
 * -1 (rejected), plus an anomaly flag. A trip record is first checked for validity, then against
 * the previous record's sequence counter, and only if still undecided, by its fare rate. An
 * accepted record is then checked for a large sequence jump. A valid sync message accepts at once
 * and clears the anomaly, while unknown messages stay at 0.
 */
package com.obtafen.taximeter;

public class RecordComparator {
	boolean anomaly = false;
	private int state = 0;
	private TripRecord previous;
	private TripRecord current;
	
    public RecordComparator(TripRecord current, TripRecord previous) {
        initialize(current, previous);
    }
    
    public RecordComparator(byte []currentData, byte []previousData) {
		int type = MessageClassifier.classify(currentData);
		switch(type){
		case 0:
			break;
		case 1:
	        TripRecord current = new TripRecord(currentData);
	        TripRecord previous = new TripRecord(previousData);
	    	initialize(current, previous);
			break;
		case 2:
			SyncRecord sr = new SyncRecord(currentData);
			applySyncRecord(sr);
			break;
		}
    }

    private void applySyncRecord(SyncRecord sr) {
		if(sr.isValid()){
			state = 1;
			anomaly = false;
		}
	}
    
	private void initialize(TripRecord current, TripRecord previous) {
		this.current = current.clone();
        this.previous = previous == null ? null : previous.clone();
        validateCurrent();
        if(state==0){
        	compareCounters();
        	if(state==0){
        		classifyByRate();
        	}
        }
        if(state==1){
        	flagAnomaly();
        }
	}
    

	void flagAnomaly() {
		if((previous!=null) && previous.isValid()){
	        int older = previous.getSequence();
	        int newer = current.getSequence();
	        int diff = newer-older;
	        if(diff<0){
	        	//Overflow
	        	diff = diff+1048575;
	        }
	        // An anomaly needs a jump above 65535 that also exceeds the total of both fare fields.
	        if(diff>65535){
	        	int diff2 = current.getFareHigh()+current.getFareLow();
	        	if(diff>diff2){
	        		anomaly = true;
	        	}
	        }
		}
		
	}

	public boolean isAnomaly(){
		return anomaly;
	}
	
	public boolean isReady() {
		return state==1 && !anomaly;
	}

	void validateCurrent() {
    	if(!current.isValid()){
    		state = -1;
    	}
	}

	void compareCounters() {
		if((previous!=null) && previous.isValid()){
	        int older = previous.getSequence();
	        int newer = current.getSequence();
	        // The difference wraps by adding 1048575: older 1048570 and newer 5 give -1048565 +
	        // 1048575 = 10.
	        int diff = newer-older;
	        if(diff<0){
	        	//Overflow
	        	diff = diff+1048575;
	        }
	        int diff2 = current.getFareHigh();
			// Rejects when the step is below the high fare field; for example, diff 10 against
			// getFareHigh 12 gives -1.
			int result = diff<diff2 ? -1 : 1;
			state = result;
		}
	}

	void classifyByRate() {
        int f = current.getFareTotal();
        int d = current.getDistanceMeters();
        int t = current.getTimeMillis();
        int result;
        // Rejects only when the fare is at least 2000, t-d is at least 100, and f*1000/(t-d)
        // exceeds 600: f 12000 with t-d 10000 gives 1200, so -1.
        if(f>=2000 && (t-d)>=100 && (f*1000/(t-d))>600){
        	result = -1;
        }else{
        	result = 1;
        }
        state = result;
	}
}
