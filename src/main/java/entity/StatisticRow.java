/*
 * Plain holder of a label and its value, both as text and both null until filled.
 */
package entity;

/**
 * One labelled count of the statistics card.
 */
public class StatisticRow {
    public String label;
    public String value;
}
