package jp.co.velralio.xgp.rncj.protocol.snmp.response;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;

class MIBResponseTest {

    @Test
    void anIndexOutOfRangeThrowsSnmpWrapperException() {
        MIBObject object = new MIBObject(null, Collections.singletonList(new MIBInstance("1.3.6.1.0", SnmpType.INTEGER32, 1)));
        MIBResponse response = new MIBResponse(null, Collections.singletonList(object), null);
        assertThrows(SnmpWrapperException.class, () -> response.getMIBObject(1));
        assertThrows(SnmpWrapperException.class, () -> response.getMIBObject(-1));
        assertThrows(SnmpWrapperException.class, () -> object.getMIBInstance(1));
    }
}
