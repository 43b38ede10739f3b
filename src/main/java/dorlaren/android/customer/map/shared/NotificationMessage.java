/*
 * A Parcelable notification holding display text, an id, effective, expiration and received dates,
 * an expired flag, preformatted time strings, and a dataSpecifier and dataId pair. It is built in
 * three ways: by Jackson through the no-argument constructor and setters, by the ten-argument
 * constructor that takes dates as milliseconds and the flag as a string, or from a Parcel through
 * CREATOR. Across both the constructor and the Parcel format, a date of 0 means unset, and the
 * flag travels as the string "true" or "false". The Parcel constructor must read values in the
 * same order writeToParcel writes them.
 */
package dorlaren.android.customer.map.shared;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationMessage implements Parcelable {

	/** 
	 * The date the message becomes effective.
	*/ 
	private Date effectiveDate;
	
	/** 
	 * The date the message expires.
	*/ 
    private Date expirationDate;
    
    /** 
     * Display text for the message.
    */ 
    private String message;
    
    /** 
	 * Unique identifier of the message.
	*/ 
    private Long messageId;
    
    /** 
	 * Date the message was received.
	*/ 
    private Date receivedDate;
    
    /** 
	 * Indicates whether the message has been marked as expired.
	*/ 
    private boolean expired;
    
    /** 
	 * Formatted effective date, ready for display.
	*/ 
    private String effectiveTimeFormatted;
    
    /** 
	 * Formatted expiration date, ready for display.
	*/ 
    private String expirationTimeFormatted;
    
    /** 
	 * Names the kind of data the message applies to.
	*/ 
    private String dataSpecifier;
    
    /** 
	 * Used in conjunction with dataSpecifier.
	*/ 
    private Long dataId;
    
    
    /**
     * Lets Jackson create an empty instance before it applies the setters.
     */
    public NotificationMessage(){
    	

    	
    }
    
    /** 
     * Dates are given in milliseconds; a value of 0 leaves the date unset.
	*/ 
    public NotificationMessage(Long effectiveDate, Long expirationDate, String message,	Long messageId, Long messageReceivedDate, String expired,  String effectiveTimeFormatted,	String expirationTimeFormatted, String dataSpecifier, Long dataId
    						){
    	       	
    	
    	
    	// Comparing with 0 unboxes the Long, so a null date argument throws NullPointerException;
    	// for example, 1000 gives a Date 1000 ms after the epoch, while 0 leaves the field null.
    	if ( effectiveDate != 0){
    		this.effectiveDate = new Date(effectiveDate);
    	}

    	if ( expirationDate != 0){
    		this.expirationDate = new Date(expirationDate);
    	}    	
    	
		this.message = message;
		this.messageId = messageId;
		
    	if ( messageReceivedDate != 0){
    		this.receivedDate = new Date(messageReceivedDate);
    	}
    	
		// Only the exact lowercase "true" sets the flag; "TRUE", "yes" or null all give false.
		if ( expired != null && expired.equals("true")){
			this.expired = true;
		}else{
			this.expired = false;
		}
		
		this.effectiveTimeFormatted = effectiveTimeFormatted;
		this.expirationTimeFormatted = expirationTimeFormatted;
		this.dataSpecifier = dataSpecifier;
		// Unlike the dates, messageId and dataId are stored as given, so either may be null.
		this.dataId = dataId;
		
    }
    
	
    /**
     * Mirrors the write order: three longs and strings for the dates, text and id, then the flag
     * string, the formatted strings, the specifier and dataId.
     */
    public NotificationMessage(Parcel in){
		long longValue = 0;

		longValue = in.readLong(); 
		if ( longValue != 0){
	        this.effectiveDate = new Date( longValue );
		}
		
		longValue = in.readLong();
		if ( longValue != 0){
	        this.expirationDate = new Date( longValue );
		}
		
		this.message = in.readString();
		
		// A null messageId is written as 0, so it reads back as 0L rather than null.
		this.messageId = in.readLong();
		
		longValue = in.readLong();
		if ( longValue != 0){
	        this.receivedDate = new Date( longValue );
		}
		
		// writeToParcel writes String.valueOf of the boolean, so this is "true" or "false"; any
		// other value leaves the field at its default of false.
		String parcelledBoolean = in.readString();
		if ( parcelledBoolean != null && parcelledBoolean.equals("true")){
			this.expired = true;
		}
		this.effectiveTimeFormatted = in.readString();
		this.expirationTimeFormatted = in.readString();
		this.dataSpecifier = in.readString();
		// As with messageId, a null dataId comes back as 0L.
		this.dataId = in.readLong();
    }
    
    public static final Parcelable.Creator<NotificationMessage> CREATOR = new Parcelable.Creator<NotificationMessage>() {
        @Override
        public NotificationMessage createFromParcel(Parcel source) {
            return new NotificationMessage(source);
        }

        @Override
        public NotificationMessage[] newArray(int size) {
            return new NotificationMessage[size];
        }
    }; 
    
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// longValue is reset to 0 before each date, so a null date writes 0 and does not carry
		// over the previous date's milliseconds.
		long longValue = 0;
		if ( this.effectiveDate != null ) {
			longValue = this.effectiveDate.getTime();
		}
	    dest.writeLong( longValue );
	    
	    longValue = 0;
		if ( this.expirationDate != null ) {
			longValue = this.expirationDate.getTime();
		}
	    dest.writeLong( longValue );
	    
	    dest.writeString( this.message );
	    // Null is written as 0 because writeLong cannot take a null Long.
	    dest.writeLong( this.messageId != null ? this.messageId : 0 );
	    
	    longValue = 0;
	    if ( this.receivedDate != null ) {
	    	longValue = this.receivedDate.getTime();
	    }
	    dest.writeLong( longValue );
	    
	    // Written as text so the Parcel constructor can apply the same "true" check as the
	    // ten-argument constructor.
	    dest.writeString( String.valueOf(this.expired) );
	    
	    dest.writeString ( this.effectiveTimeFormatted );
	    
	    dest.writeString ( this.expirationTimeFormatted );
	    
	    dest.writeString ( this.dataSpecifier );
	    
	    dest.writeLong( this.dataId != null ? this.dataId : 0 );

	}	
    	
	public Date getEffectiveDate() {
		return effectiveDate;
	}
	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Long getMessageId() {
		return messageId;
	}
	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}
	public Date getReceivedDate() {
		return receivedDate;
	}
	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}
	public boolean getExpired() {
		return expired;
	}
	public void setExpired(boolean expired) {
		this.expired = expired;
	}
	public String getEffectiveTimeFormatted() {
		return effectiveTimeFormatted;
	}
	public void setEffectiveTimeFormatted(String effectiveTimeFormatted) {
		this.effectiveTimeFormatted = effectiveTimeFormatted;
	}
	public String getExpirationTimeFormatted() {
		return expirationTimeFormatted;
	}
	public void setExpirationTimeFormatted(String expirationTimeFormatted) {
		this.expirationTimeFormatted = expirationTimeFormatted;
	}
	public String getDataSpecifier() {
		return dataSpecifier;
	}
	public void setDataSpecifier(String dataSpecifier) {
		this.dataSpecifier = dataSpecifier;
	}
	public Long getDataId() {
		return dataId;
	}
	public void setDataId(Long dataId) {
		this.dataId = dataId;
	}    

}
