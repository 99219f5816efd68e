/*
 * Checks ParamController.createResultFromSingleMIBObject on MIBResponses built by hand, with no
 * device involved. A successful response gives one property per instance of its MIBObject, and any
 * failure is reduced to a single empty property that carries the error.
 */
package jp.co.velralio.xgp.rncj.basic.snmp.common.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import jp.co.velralio.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpProtocolErrorCode;
import jp.co.velralio.xgp.rncj.protocol.snmp.SnmpWrapperException;
import jp.co.velralio.xgp.rncj.protocol.snmp.constants.SnmpType;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBInstance;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBObject;
import jp.co.velralio.xgp.rncj.protocol.snmp.response.MIBResponse;

class ParamControllerTest {

    /**
     * An error with no message; code 0 is what these cases pass for a response without error, and
     * the result then reports getError() as null.
     */
    private static SnmpWrapperException status(int code) {
        return new SnmpWrapperException(code, null);
    }

    @Test
    void onePropertyPerInstanceIdentifiedByItsLastSubIdentifier() throws Exception {
        MIBObject column = new MIBObject(status(0), Arrays.asList(
            new MIBInstance("1.3.6.1.2.1.2.2.1.2.1", SnmpType.OCTETSTRING, "eth"),
            new MIBInstance("1.3.6.1.2.1.2.2.1.2.12", SnmpType.OCTETSTRING, "vlan")));
        ParamControllerResult result = ParamController.createResultFromSingleMIBObject(
            new MIBResponse(status(0), Collections.singletonList(column), null), "ifDescr");
        assertNull(result.getError());
        assertEquals(2, result.size());
        // The identifier is the last sub-identifier of "1.3.6.1.2.1.2.2.1.2.12", kept as text, and
        // the properties keep the order of the instances.
        assertEquals("12", result.get(1).getIdentifier());
        assertEquals("vlan", result.get(1).getValue());
        // Each property still carries an error object, with code SUCCESS, even though the result
        // itself has none.
        assertEquals(SnmpProtocolErrorCode.SUCCESS, result.get(1).getError().getErrorCode());
    }

    @Test
    void anErrorGoesOnTheResultAndOnOneEmptyProperty() throws Exception {
        // Three ways to fail: an error on the whole response, code 2 on its only MIBObject, and no
        // response at all, which becomes UNEXPECTED.
        ParamControllerResult noResponse = ParamController.createResultFromSingleMIBObject(
            new MIBResponse(status(SnmpProtocolErrorCode.NO_RESPONSE), Collections.<MIBObject>emptyList(), null), "p");
        ParamControllerResult objectError = ParamController.createResultFromSingleMIBObject(
            new MIBResponse(status(0), Collections.singletonList(
                new MIBObject(status(2), Collections.<MIBInstance>emptyList())), null), "p");
        ParamControllerResult nullResponse = ParamController.createResultFromSingleMIBObject(null, "p");

        assertEquals(SnmpProtocolErrorCode.NO_RESPONSE, noResponse.getError().getErrorCode());
        assertEquals(2, objectError.getError().getErrorCode());
        assertEquals(RNCCommonErrorCode.UNEXPECTED, nullResponse.getError().getErrorCode());
        // Whatever the cause, the result holds exactly one property with identifier "", a null
        // value and the result's own error, so get(0) is always present after a failure.
        for (ParamControllerResult result : Arrays.asList(noResponse, objectError, nullResponse)) {
            assertEquals(1, result.size());
            assertEquals("", result.get(0).getIdentifier());
            assertNull(result.get(0).getValue());
            assertEquals(result.getError(), result.get(0).getError());
        }
    }
}
