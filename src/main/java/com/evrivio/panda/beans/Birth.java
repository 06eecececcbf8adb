package com.evrivio.panda.beans;

/**
 * A birth date with month 1 to 12; a year of 0 means no date was set.
 */
public class Birth {

    private int year;
    private int month;
    private int day;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    /**
     * Only the year is checked; year 0 counts as empty whatever month and day hold.
     */
    public boolean isEmpty() {
        return year == 0;
    }
}
