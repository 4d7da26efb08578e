package kd.imc.rim.common.datagrid;

/**
 * One cell of the invoice grid drawn by the collecting page's custom control: the header columns
 * carry title, field and style (and, for the columns kept in place while scrolling, their fixed
 * position); the data cells are clones of them that carry the cell's value.
 */
public class Column {

    private String title;

    private String field;

    private String style;

    /** The position of a column fixed while scrolling; null for one that scrolls. */
    private Integer fixed;

    private String value;

    public Column(String title, String field, String style) {
        this.title = title;
        this.field = field;
        this.style = style;
    }

    /**
     * Only this constructor sets fixed. The others leave it null, which gives a column that
     * scrolls.
     */
    public Column(String title, String field, String style, int fixed) {
        this(title, field, style);
        this.fixed = fixed;
    }

    public Column(String title, String field, String style, String value) {
        this(title, field, style);
        this.value = value;
    }

    /**
     * A cell of this column holding the value.
     */
    public Column clone(String value) {
        // Copies fixed as well, so a data cell stays pinned with its header. The value constructor
        // alone would leave fixed null.
        Column column = new Column(title, field, style, value);
        column.fixed = fixed;
        return column;
    }

    public String getTitle() {
        return title;
    }

    public String getField() {
        return field;
    }

    public String getStyle() {
        return style;
    }

    public Integer getFixed() {
        return fixed;
    }

    public String getValue() {
        return value;
    }
}
