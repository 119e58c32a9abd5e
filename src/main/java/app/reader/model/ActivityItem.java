/*
 * Holds an activity number and description pair. Equality needs both to match, and toString joins
 * them with a dash, so 7 and Lunch give "7 - Lunch".
 */
package app.reader.model;

public class ActivityItem {
    public int ACTIVITYNUMBER;
    public String DESCRIPTION = "";

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }

        if (!(o instanceof ActivityItem)) {
            return false;
        }

        ActivityItem that = (ActivityItem)o;
        return ACTIVITYNUMBER == that.ACTIVITYNUMBER && DESCRIPTION.equals(that.DESCRIPTION);
    }

    @Override
    public String toString() {
        return ACTIVITYNUMBER + " - " + DESCRIPTION;
    }
}
