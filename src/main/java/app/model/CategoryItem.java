package app.model;

public class CategoryItem {
    public long id;
    public String name;
    public long usage;
    public int txnCount;
}
