package app.model;

public class CategoryItem {
    public long id;
    public String name;
    public long parentId;
    public int txnCount;
}
