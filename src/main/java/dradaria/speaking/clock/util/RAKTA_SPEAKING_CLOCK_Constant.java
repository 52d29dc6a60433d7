/*
 * Names shared by the screens, the service, the receiver and the widget: the private preferences
 * file and its keys, the rows of the hours dialog, and the hour last seen by the clock service.
 */
package dradaria.speaking.clock.util;

public class RAKTA_SPEAKING_CLOCK_Constant {

    public static final String prefname = "rakta_speaking_clock";

    public static final String timeformat = "timeformat";
    public static final String widgetcolor = "widgetcolor";
    public static final String silent = "silent";
    public static final String beep = "beep";
    public static final String speak = "speak";
    public static final String main = "main";

    /**
     * Row i of the hours dialog is hour of day i, and its flag is saved under the key "i".
     */
    public static final String[] hours = {"12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
            "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};

    public static final String[] ampm = {"AM", "AM", "AM", "AM", "AM", "AM", "AM", "AM", "AM", "AM", "AM", "AM",
            "PM", "PM", "PM", "PM", "PM", "PM", "PM", "PM", "PM", "PM", "PM", "PM"};

    /**
     * The hour of day last seen, seeded by the clock service and updated by the alarm receiver.
     */
    public static int hourcheck;

}
