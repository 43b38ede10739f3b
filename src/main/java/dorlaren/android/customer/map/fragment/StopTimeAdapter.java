/*
 * Binds an array of FormattedStopSchedule entries to list rows, one row per entry, with the route
 * name taken from a parallel array. getView inflates a row only when no recycled view is passed
 * in, caches the row's child views in a ViewHolder stored as its tag, and then shows or hides each
 * section. Four flags fixed at construction choose between arrivals mode, which shows only the
 * next arrival, and departures mode, which shows the next departure, a countdown, either trip
 * times or the full schedule, and a direction line. formatSeconds turns the countdown into short
 * text such as "1 hr and 3 mins".
 */
package dorlaren.android.customer.map.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorlaren.android.customer.map.R;
import dorlaren.android.customer.map.shared.FormattedStopSchedule;
import dorlaren.android.customer.map.shared.FormattedTrip;

public class StopTimeAdapter extends ArrayAdapter<FormattedStopSchedule> {
	private final Activity context;
	/**
	 * items and routeNames are indexed together by list position, so routeNames must hold at least
	 * as many entries as items.
	 */
	private final FormattedStopSchedule[] items;
	private final String[] routeNames;
	/**
	 * When true, trip names and times replace the plain schedule text in departures mode; the two
	 * are never shown together.
	 */
	private final boolean showTripInfo;
	/**
	 * True selects arrivals mode, in which showTripInfo and hideDepartingTowards have no effect.
	 */
	private final boolean showArrivals;
	private final boolean showUpdated;
	private final boolean hideDepartingTowards;
	
	/**
	 * Caches the child views of one row so that findViewById runs only when a row is first
	 * inflated, not on every rebind.
	 */
	static class ViewHolder {
		public TextView stopTimeRouteNameTv;
		public TextView stopTimeNextDepartureTv;
		public TextView stopTimeNextDepartureInTv;
		public TextView stopTimeDepartureTimesTv;
		public TextView tripTimeDepartureTimesTv;
		public TextView stopTimeDirectionTv;
		public LinearLayout stopTimeNextDepartureLL;
		public LinearLayout stopTimeNextDepartureInLL;
		public LinearLayout stopTimeDepartureTimesLL;
		public LinearLayout tripTimeDepartureTimesLL;
		public LinearLayout stopTimeDepartingTowardsLL;
		public TextView stopTimeDepartingTowardsLabel;
		public TextView stopTimeDepartingTowards;
		public LinearLayout stopTimeNextArrivalLL;
		public TextView stopTimeNextArrival;
		public LinearLayout stopTimeUpdatedLL;
		public TextView stopTimeUpdated;
	}

	public StopTimeAdapter(Activity context, int textViewResourceId, 
			String[] routeNames, FormattedStopSchedule[] items, boolean showTripInfo, boolean showArrivals, boolean showUpdated, boolean hideDepartingTowards) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.routeNames = routeNames;
		this.context = context;
		this.showTripInfo = showTripInfo;
		this.showArrivals = showArrivals;
		this.showUpdated = showUpdated;
		this.hideDepartingTowards = hideDepartingTowards;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		
		// reuse views
		if (rowView == null) {
			// A recycled row already carries its ViewHolder tag, so this block runs only for new
			// rows.
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.stop_time_row, null, true);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.stopTimeRouteNameTv = (TextView) rowView.findViewById(R.id.stopTimeRouteName);
			viewHolder.stopTimeNextDepartureTv = (TextView) rowView.findViewById(R.id.stopTimeNextDeparture);
			viewHolder.stopTimeNextDepartureInTv = (TextView) rowView.findViewById(R.id.stopTimeNextDepartureIn);
			viewHolder.stopTimeDepartureTimesTv =  (TextView) rowView.findViewById(R.id.stopTimeDepartureTimes);
			// Uses the same id as stopTimeDepartingTowards below, so both fields point to one
			// TextView; the two direction branches in getView write to the same view.
			viewHolder.stopTimeDirectionTv = (TextView) rowView.findViewById(R.id.stopTimeDepartingTowards);
			viewHolder.stopTimeNextDepartureLL =  (LinearLayout) rowView.findViewById(R.id.stopTimeNextDepartureLL);
			viewHolder.stopTimeNextDepartureInLL =  (LinearLayout) rowView.findViewById(R.id.stopTimeNextDepartureInLL);
			viewHolder.stopTimeDepartureTimesLL =  (LinearLayout) rowView.findViewById(R.id.stopTimeDepartureTimesLL);
			viewHolder.tripTimeDepartureTimesLL =  (LinearLayout) rowView.findViewById(R.id.tripTimeDepartureTimesLL);
			viewHolder.tripTimeDepartureTimesTv =  (TextView) rowView.findViewById(R.id.tripDepartureTimes);
			viewHolder.stopTimeDepartingTowardsLL =  (LinearLayout) rowView.findViewById(R.id.stopTimeDepartingTowardsLL);
			viewHolder.stopTimeDepartingTowardsLabel =  (TextView) rowView.findViewById(R.id.stopTimeDepartingTowardsLabel);
			viewHolder.stopTimeDepartingTowards =  (TextView) rowView.findViewById(R.id.stopTimeDepartingTowards);
			viewHolder.stopTimeNextArrivalLL =  (LinearLayout) rowView.findViewById(R.id.stopTimeNextArrivalLL);
			viewHolder.stopTimeNextArrival =  (TextView) rowView.findViewById(R.id.stopTimeNextArrival);
			viewHolder.stopTimeUpdatedLL =  (LinearLayout) rowView.findViewById(R.id.stopTimeUpdatedLL);
			viewHolder.stopTimeUpdated =  (TextView) rowView.findViewById(R.id.stopTimeUpdated);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		// Every branch below sets both the visibility and the size of each section, because a
		// recycled row may still carry the state left by a previous position.
		FormattedStopSchedule fs = items[position];
		String routeName = routeNames[position];
		// Set the route name
		holder.stopTimeRouteNameTv.setText(routeName);

		// In arrivals mode, all five departure sections are collapsed and only the next arrival
		// line is shown.
		if(this.showArrivals == true){
			//set to try and disable the items we 
			// don't have to show
			holder.stopTimeNextDepartureLL.setVisibility(View.INVISIBLE); 
			// INVISIBLE alone would still keep the section's space; 0x0 layout params collapse it
			// so the row shrinks.
			holder.stopTimeNextDepartureLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			holder.tripTimeDepartureTimesLL.setVisibility(View.INVISIBLE); 
			holder.tripTimeDepartureTimesLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			holder.stopTimeDepartureTimesLL.setVisibility(View.INVISIBLE); 
			holder.stopTimeDepartureTimesLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			holder.stopTimeNextDepartureInLL.setVisibility(View.INVISIBLE); 
			holder.stopTimeNextDepartureInLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			holder.stopTimeDepartingTowardsLL.setVisibility(View.INVISIBLE); 
			holder.stopTimeDepartingTowardsLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

			//set the next arrival
			holder.stopTimeNextArrivalLL.setVisibility(View.VISIBLE);
			// Size is restored to full width and wrapped height because a recycled row may have
			// been collapsed to 0x0.
			holder.stopTimeNextArrivalLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.stopTimeNextArrival.setText("at " + fs.getFormattedNextStopTime());
		}else{
			//disable the next arrival
			holder.stopTimeNextArrivalLL.setVisibility(View.INVISIBLE);
			holder.stopTimeNextArrivalLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			
			// Set the next departure time
			if(fs.getFormattedNextStopTime() != null && !fs.getFormattedNextStopTime().equals("")){
				// The section is shown only when the formatted time is neither null nor empty.
				holder.stopTimeNextDepartureTv.setText(fs.getFormattedNextStopTime());
				holder.stopTimeNextDepartureLL.setVisibility(View.VISIBLE);
				holder.stopTimeNextDepartureLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				holder.stopTimeNextDepartureLL.setVisibility(View.INVISIBLE); 
				holder.stopTimeNextDepartureLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}

			// The trip section needs the flag and a non-empty trips array; a null or empty array
			// collapses it.
			if(showTripInfo && fs.getFormattedTrips() != null && fs.getFormattedTrips().length > 0){
				FormattedTrip[] trips = fs.getFormattedTrips();
				holder.tripTimeDepartureTimesLL.setVisibility(View.VISIBLE);
				String tds = "";
				for(int i = 0; i < trips.length; i++){
					FormattedTrip td = trips[i];
					if(td.getTimeFormatted() != null && td.getTripName() != null){
						// A trip is listed only if both its name and its time are non-null, one
						// per line, so the text ends with a trailing newline; if every trip is
						// skipped the section is shown with empty text.
						tds += td.getTripName() + " at " + td.getTimeFormatted() + "\n";
					}
				}
				holder.tripTimeDepartureTimesTv.setText(tds);
				holder.tripTimeDepartureTimesLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}else{
				holder.tripTimeDepartureTimesLL.setVisibility(View.INVISIBLE);
				holder.tripTimeDepartureTimesLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}

			// Because this needs !showTripInfo and the trip section needs showTripInfo, at most
			// one of the two is visible.
			if(!showTripInfo && fs.getFormattedSchedule() != null){
				holder.stopTimeDepartureTimesLL.setVisibility(View.VISIBLE);
				holder.stopTimeDepartureTimesTv.setText(fs.getFormattedSchedule());
				holder.stopTimeDepartureTimesLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}else{
				holder.stopTimeDepartureTimesLL.setVisibility(View.INVISIBLE); 
				holder.stopTimeDepartureTimesLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}

			// Set the time until the next departure
			if(fs.getNextStopTime() != null){
				// The countdown is the difference from the current time in whole seconds, computed
				// when the row is bound, so it changes only when the row is rebound; a time
				// already past gives zero or less, which formatSeconds shows as "--".
				holder.stopTimeNextDepartureInTv.setText(formatSeconds((fs.getNextStopTime().getTime() - System.currentTimeMillis()) / 1000));
				holder.stopTimeNextDepartureInLL.setVisibility(View.VISIBLE); 
				holder.stopTimeNextDepartureInLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}else{
				holder.stopTimeNextDepartureInLL.setVisibility(View.INVISIBLE); 
				holder.stopTimeNextDepartureInLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}

			// Set the direction of the next departure
			if(fs.getNextStopName() != null && ! hideDepartingTowards )
			{
				// First choice is the next stop name, unless hideDepartingTowards is set; the
				// label text is switched as well, because a recycled row may carry the
				// headsign-only label.
				holder.stopTimeDepartingTowardsLL.setVisibility(View.VISIBLE); 
				holder.stopTimeDepartingTowardsLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.stopTimeDepartingTowardsLabel.setText(getContext().getString(R.string.departingTowardsLabel));
				String val = fs.getNextStopName();
				// A headsign of "ANY" is treated as no headsign, both here and in the fallback
				// branch below.
				if(fs.getNextStopHeadsign() != null && !fs.getNextStopHeadsign().equals("ANY"))
				{
					// Example: next stop "Main St" with headsign "Downtown" shows "Main St
					// (Downtown)".
					val = val + " (" + fs.getNextStopHeadsign() + ")";
				}
				holder.stopTimeDepartingTowards.setText(val);

			}else if(fs.getHeadsign() != null && !fs.getHeadsign().equals("ANY")){
				// Fallback when there is no next stop name, or it is hidden: show the schedule's
				// own headsign under the headsign-only label.
				holder.stopTimeDirectionTv.setText(fs.getHeadsign());
				holder.stopTimeDepartingTowardsLL.setVisibility(View.VISIBLE); 
				holder.stopTimeDepartingTowardsLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				holder.stopTimeDepartingTowardsLabel.setText(getContext().getString(R.string.headsignOnlyLabel));
			}else{
				holder.stopTimeDepartingTowardsLL.setVisibility(View.INVISIBLE); 
				holder.stopTimeDepartingTowardsLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
		}
		
		// Set the time when data was last updated.
		if(showUpdated){
			// The last-updated line does not depend on the arrivals/departures choice and appears
			// in both modes.
			holder.stopTimeUpdatedLL.setVisibility(View.VISIBLE);
			holder.stopTimeUpdatedLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.stopTimeUpdated.setText(fs.getFormattedAsOfTime());
		}else{
			holder.stopTimeUpdatedLL.setVisibility(View.INVISIBLE);
			holder.stopTimeUpdatedLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}

		return rowView;
	}
	
	/**
	 * Formats a duration in seconds. Zero, negative or null gives "--". Above 2 days it gives
	 * whole days, and between 1 and 2 days whole hours. Up to 24 hours it gives hours and minutes,
	 * with any leftover seconds rounding the minutes up.
	 */
	private String formatSeconds(Long seconds)
	{
	    String formattedTime = "";
	    try {
            if (seconds != null && seconds > 0)
            {
                // Exactly 86400 is not greater than 86400, so it takes the hours-and-minutes
                // branch below and gives "24 hrs".
                if (seconds > 86400) // > 24 hours
                {
                    if (seconds > 86400 * 2) // >2 days
                    {
                        // Integer division truncates, so 200000 seconds gives 2 and the text "> 2
                        // days".
                        int days = (int) Math.floor(seconds / 86400);
                        formattedTime = "> " + days + " days";
                    } else {
                        // Example: 90000 seconds is over 1 day but not over 2, so 90000 / 3600 =
                        // 25 gives "> 25 hours".
                        int hours = (int) Math.floor(seconds / 3600);
                        formattedTime = "> " + hours + " hours";
                    }
                } else {
                    // Example: 3725 seconds gives 1 hour with 125 seconds left, which is 2 minutes
                    // with 5 seconds left.
                    long hours = (long) Math.floor(seconds / 3600);
                    seconds = seconds % 3600;
                    long minutes = (long) Math.floor(seconds / 60);
                    seconds = seconds % 60;
                    //round up
                    if (seconds > 0)
                    {
                        // Continuing the example, the 5 leftover seconds raise the minutes to 3,
                        // so the result is "1 hr and 3 mins".
                        minutes += 1;
                        // 59 minutes and some seconds make the next whole hour
                        hours += minutes / 60;
                        minutes = minutes % 60;
                    }
                    String minutesVal = null;
                    String hoursVal = null;
                    if (hours > 0) {
                        if (hours > 1) {
                            hoursVal = hours + " hrs";
                        } else {
                            hoursVal = hours + " hr";
                        }
                    }
                    if (minutes > 0) {
                        if (minutes > 1) {
                            minutesVal = minutes + " mins";
                        } else {
                            minutesVal = minutes + " min";
                        }
                    }

                    if (hoursVal != null) {
                        if (minutesVal != null) {
                            formattedTime = hoursVal + " and " + minutesVal;
                        } else {
                            formattedTime = hoursVal;
                        }
                    } else {
                        if (minutesVal != null) {
                            formattedTime = minutesVal;
                        } else {
                            // Never reached with positive input, since any positive remainder adds
                            // at least one minute.
                            formattedTime = "";
                        }
                    }
                }
            } else {
                    // Zero or negative input means the time has arrived or passed.
                    formattedTime = "--";
            }
        } catch (Exception ex){
            // On any exception, the raw number of seconds is shown instead of formatted text.
            formattedTime = seconds.toString();
        }
	    return formattedTime;
	}

}
