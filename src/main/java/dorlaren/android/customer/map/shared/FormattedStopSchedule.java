/*
 * A Parcelable value object that carries one stop's schedule for a route: two ids, headsigns,
 * preformatted schedule and time strings, the next stop's id and name, and two timestamps. Jackson
 * fills it through the no-argument constructor and the setters, and skips unknown JSON properties.
 * Android parcelling goes through writeToParcel, then CREATOR and the Parcel constructor, which
 * must read the values in the exact order they were written. Dates travel as epoch milliseconds,
 * with 0 meaning no date, and formattedTrips is never parcelled.
 */
package dorlaren.android.customer.map.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormattedStopSchedule implements Parcelable{

	/**
	 * Lets Jackson create an empty instance before it applies the setters.
	 */
	public FormattedStopSchedule(){}
	
    /**
     * Reads each value in the order writeToParcel writes it; reordering either method shifts every
     * later value into the wrong field.
     */
    public FormattedStopSchedule(Parcel in){
    	this.externalSystemId = in.readLong();
    	this.routeId = in.readLong();
    	this.headsign = in.readString();
    	this.formattedSchedule = in.readString();
    	this.formattedNextStopTime = in.readString();
    	
    	// A 0 means no date was written, so nextStopTime stays null; a real Date at epoch 0 also
    	// comes back as null.
    	long nextStopMillis = in.readLong();
    	if ( nextStopMillis!=0){
    		this.nextStopTime = new Date(nextStopMillis);
    	}

    	// A null id is written as 0, so after a round trip it reads back as 0L, not null.
    	this.nextStopExternalSystemId = in.readLong();
    	this.nextStopName = in.readString();
    	this.nextStopHeadsign = in.readString();
    	this.formattedAsOfTime = in.readString();
    	
    	long asOfMillis = in.readLong();
    	if ( asOfMillis!=0){
    		this.asOfTime = new Date(asOfMillis);
    	}
    	
    }
    
    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<FormattedStopSchedule> CREATOR = new Parcelable.Creator<FormattedStopSchedule>() {
        @Override
        public FormattedStopSchedule createFromParcel(Parcel source) {
            return new FormattedStopSchedule(source);
        }

        @Override
        public FormattedStopSchedule[] newArray(int size) {
            return new FormattedStopSchedule[size];
        }
    };   
	
	/**
	 * Both ids default to 0L because writeToParcel unboxes them with writeLong, which throws
	 * NullPointerException if either has been set to null.
	 */
	private Long externalSystemId=0L;
    private Long routeId=0L;
    private String headsign;
    private String formattedSchedule;
    private String formattedNextStopTime;
    private Date nextStopTime;
    private Long nextStopExternalSystemId;
    private String nextStopName;
    private String nextStopHeadsign;
    private Date asOfTime;
    private String formattedAsOfTime;	
    
    
    /** 
     * Not written to or read from a parcel.
    */ 
    private FormattedTrip[] formattedTrips; 
        
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.externalSystemId);
		dest.writeLong(this.routeId);
		dest.writeString ( this.headsign);
		dest.writeString( this.formattedSchedule );
		dest.writeString(this.formattedNextStopTime);
		
		// Null dates are written as 0, the same marker the Parcel constructor turns back into
		// null.
		if ( this.nextStopTime != null ) {
			dest.writeLong ( this.nextStopTime.getTime() );
		}else {
			dest.writeLong ( 0 );
		}
		
		if ( this.nextStopExternalSystemId != null ) {
			dest.writeLong ( this.nextStopExternalSystemId );
		}else {
			dest.writeLong ( 0 );
		}
		
		dest.writeString ( this.nextStopName );
		
		dest.writeString ( this.nextStopHeadsign );
		
		// formattedAsOfTime is written before asOfTime, which differs from the field order, and
		// the constructor reads them in this same order.
		dest.writeString ( this.formattedAsOfTime );
		
		if ( this.asOfTime != null ) {
			dest.writeLong ( this.asOfTime.getTime() );
		}else {
			dest.writeLong ( 0 );
		}
	}	
	

	
	public Long getExternalSystemId() {
		return externalSystemId;
	}

	public void setExternalSystemId(Long externalSystemId) {
		this.externalSystemId = externalSystemId;
	}

	
	public String getFormattedSchedule() {
		return formattedSchedule;
	}

	public  void setFormattedSchedule(String formattedSchedule) {
		this.formattedSchedule = formattedSchedule;
	}

	public Long getRouteId() {
		return routeId;
	}

	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public String getFormattedNextStopTime() {
		return formattedNextStopTime;
	}

	public void setFormattedNextStopTime(String formattedNextStopTime) {
		this.formattedNextStopTime = formattedNextStopTime;
	}

	public Date getNextStopTime() {
		return nextStopTime;
	}

	public void setNextStopTime(Date nextStopTime) {
		this.nextStopTime = nextStopTime;
	}

	public String getHeadsign() {
		return headsign;
	}

	public void setHeadsign(String headsign) {
		this.headsign = headsign;
	}

	public Long getNextStopExternalSystemId() {
		return nextStopExternalSystemId;
	}

	public void setNextStopExternalSystemId(Long nextStopExternalSystemId) {
		this.nextStopExternalSystemId = nextStopExternalSystemId;
	}

	public String getNextStopName() {
		return nextStopName;
	}

	public void setNextStopName(String nextStopName) {
		this.nextStopName = nextStopName;
	}

	public String getNextStopHeadsign() {
		return nextStopHeadsign;
	}

	public void setNextStopHeadsign(String nextStopHeadsign) {
		this.nextStopHeadsign = nextStopHeadsign;
	}

	/**
	 * formattedTrips is not parcelled, so an instance rebuilt from a Parcel returns null here even
	 * if the trips were set before parcelling.
	 */
	public FormattedTrip[] getFormattedTrips() {
		return formattedTrips;
	}

	public void setFormattedTrips(FormattedTrip[] formattedTrips) {
		this.formattedTrips = formattedTrips;
	}

	public String getFormattedAsOfTime() {
		return formattedAsOfTime;
	}

	public void setFormattedAsOfTime(String formattedAsOfTime) {
		this.formattedAsOfTime = formattedAsOfTime;
	}

	public Date getAsOfTime() {
		return asOfTime;
	}

	public void setAsOfTime(Date asOfTime) {
		this.asOfTime = asOfTime;
	}

    
	
	
}
