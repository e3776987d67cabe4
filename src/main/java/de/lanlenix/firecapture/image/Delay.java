/*
 * Waits either a fixed number of milliseconds or until a given wall-clock time, depending on which
 * constructor built it; idle performs the wait.
 */
package de.lanlenix.firecapture.image;

import java.util.Date;

public class Delay {

    enum Type {
        MILLIS,
        DATE
    };

    int delayMillis;
    Date date;
    Type type;

    public Delay(int delayInMS) {
        type = Type.MILLIS;
        this.delayMillis = delayInMS;
    }
    
    public Delay(Date date) {
        type = Type.DATE;
        this.date = date;
    }

    public void idle() {
        switch (type) {
            case MILLIS:
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception e) {
                }
                break;
            case DATE:
                if (date != null) {
                    // Compares whole seconds: a target of 10500 ms and a current time of 9800 ms
                    // give 10 - 9 = 1, so the loop spins until the current second reaches the
                    // target's second.
                    long dateDiff = ((date.getTime() / 1000) - (new Date().getTime() / 1000));
                    while (dateDiff > 0) {
                        dateDiff = ((date.getTime() / 1000) - (new Date().getTime() / 1000));
                    }
                    // Clearing the date makes later idle calls on this object return at once.
                    date = null;
                }                   
                break;
        }
    }

    public int getDelayInMS() {
        // Date-based delays report 0.
        return (type == Type.MILLIS) ? delayMillis : 0;
    }
}
