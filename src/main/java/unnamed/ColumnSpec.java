package unnamed;

/**
 * 建表语句中的一列：列名和类型。
 */
public class ColumnSpec {
    public String name;
    public String type;

    public ColumnSpec(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
