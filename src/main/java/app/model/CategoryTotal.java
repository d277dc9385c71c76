/*
 * Plain holder for one category's id, name, summed total and record count.
 */
package app.model;

public class CategoryTotal {
    public long id;
    public String name;
    public double total;
    public int count;
}
