/*
 * Bit flags for days of the week, one bit per day from Sunday (0x01) to Saturday (0x40).
 * DayOfWeekMask ORs all seven together, giving 0x7F.
 */
package jp.co.cyberagent.melo;

public class Defines
{
    // Day of a week.
    public static final int SundayMask = 0x01;
    public static final int MondayMask = 0x02;
    public static final int TuesdayMask = 0x04;
    public static final int WednesdayMask = 0x08;
    public static final int ThursdayMask = 0x10;
    public static final int FridayMask = 0x20;
    public static final int SaturdayMask = 0x40;
    public static final int DayOfWeekMask = (SundayMask | MondayMask | TuesdayMask | WednesdayMask | ThursdayMask | FridayMask | SaturdayMask);
}
