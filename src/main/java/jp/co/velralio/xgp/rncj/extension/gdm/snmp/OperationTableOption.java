/*
 * Holds an index and an accompanying value of any type, set only by the constructor and exposed
 * through getters.
 */
package jp.co.velralio.xgp.rncj.extension.gdm.snmp;

public class OperationTableOption {

    private int    oidIndex = 0;
    private Object oidValue = null;

    public OperationTableOption(int oidIndex, Object oidValue) {

        this.oidIndex = oidIndex;
        this.oidValue = oidValue;
    }

    public int getOidIndex() {

        return this.oidIndex;
    }

    public Object getOidValue() {

        return this.oidValue;
    }

    @Override
    public String toString() {

        StringBuffer buf = new StringBuffer();
        buf.append("oidIndex: ");
        buf.append(oidIndex);
        buf.append(", ");
        buf.append("oidValue: ");
        buf.append(oidValue);
        buf.append(", ");
        // Object's own toString adds the class name and hash code after the two fields.
        buf.append(super.toString());
        return buf.toString();

    }
}
