package jp.co.velralio.xgp.rncj.basic.snmp.common.dictionary;

/**
 * One role of a plug-in parameter: an OID to read or write and how to read it.
 */
public class RoleInfo {

    /** the OID, dotted */
    private final String value;

    /** instance index appended as ".index", or -1 for none */
    private final int index;

    /** whether the OID is a table column or table */
    private final boolean table;

    /** the bit a discovery condition value must have set */
    private final int flag;

    /**
     * Values are stored unchecked. An index of -1 means no instance index. All fields are final,
     * so one RoleInfo can be shared by several ParamInfos.
     */
    public RoleInfo(String value, int index, boolean table, int flag) {
        this.value = value;
        this.index = index;
        this.table = table;
        this.flag = flag;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public boolean isTable() {
        return table;
    }

    public int getFlag() {
        return flag;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "[RoleInfo] value: " + value + ", index: " + index + ", table: " + table + ", flag: " + flag;
    }
}
