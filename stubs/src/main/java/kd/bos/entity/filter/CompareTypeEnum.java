/*
 * Stand-in for the host platform: the compare types a filter row can use, by id. The ids are the
 * stand-in's own; they agree with the filters this project stores (59 contains, 58 does not
 * contain, 60 begins with, 65 on or after, 105 one of the drop-down values). Field-to-field compare
 * types have a "-" in their id.
 */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67"),
    NOTEQUAL("83"),
    GREATER("21"),
    GREATEROREQUAL("65"),
    LESS("36"),
    LESSOREQUAL("19"),
    IN("17"),
    NOTIN("18"),
    LIKE("59"),
    NOTLIKE("58"),
    LEFTLIKE("60"),
    RIGHTLIKE("61"),
    ISNULL("25"),
    ISNOTNULL("26"),
    BETWEEN("73"),
    TODAY("30"),
    YESTERDAY("31"),
    TOMORROW("32"),
    THISWEEK("33"),
    LASTWEEK("34"),
    NEXTWEEK("35"),
    THISMONTH("37"),
    LASTMONTH("38"),
    NEXTMONTH("39"),
    LASTTHREEMONTH("40"),
    THISQUARTER("41"),
    LASTQUARTER("42"),
    NEXTQUARTER("43"),
    THISYEAR("44"),
    LASTYEAR("45"),
    NEXTYEAR("46"),
    TODAYBEFORE("47"),
    TODAYAFTER("48"),
    LESSTHANOREQUALTODAY("49"),
    MORETHANOREQUALTODAY("50"),
    FIELDEQUAL("67-F"),
    FIELDNOTEQUAL("83-F"),
    FIELDGREATER("21-F"),
    FIELDGREATEROREQUAL("65-F"),
    CHECKBOXEQUAL("104"),
    CHECKBOXIN("105"),
    CHECKBOXNOTEQUAL("106"),
    CHECKBOXNOTIN("107"),
    COMBOBOXISNULL("108"),
    COMBOBOXISNOTNULL("109");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
