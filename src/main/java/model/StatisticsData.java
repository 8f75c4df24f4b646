/*
 * Plain holder of six public counts; each one starts null until it is filled.
 */
package model;

/**
 * The board's counts; a count the server does not report is null.
 */
public class StatisticsData {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
