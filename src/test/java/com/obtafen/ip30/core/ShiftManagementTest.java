/*
 * Checks the shift command in both directions. ShiftRequest turns a ShiftManagement with its
 * action and shift fields into a gateway request body under the given user name. setFromScmCommand
 * reads a dispatch reply back into the shift. In both refusal cases tested, a refused action and a
 * refused root, it returns false and leaves the refusal text in shift.errorText.
 */
package com.obtafen.ip30.core;

import com.obtafen.epda2.ip30.ShiftRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shift command's form in the gateway request, and the shift or the refusal that dispatch's reply holds. */
@RunWith(RobolectricTestRunner.class)
public class ShiftManagementTest {

    @Test
    public void theCommandCarriesTheShiftAndTheReplyGivesDispatchsShift() {
        ShiftManagement begin = new ShiftManagement();
        begin.action = 1;
        begin.shift.personId = "4711";
        begin.shift.odometerReading = 120500;
        ShiftRequest request = new ShiftRequest();
        request.setShiftManagement(begin);
        request.userName = "89490200001";
        request.password = "geheim";
        // The body doubles as the assertion message, so a failing check prints the whole request.
        String body = request.getPostData();
        // userName must appear as the Ident Name, and the action and shift fields as Item elements
        // under the ShiftManagement action.
        assertTrue(body, body.contains("<Ident Name=\"89490200001\""));
        assertTrue(body, body.contains("<Action Name=\"ShiftManagement\""));
        assertTrue(body, body.contains("<Item Name=\"Action\">1</Item>"));
        assertTrue(body, body.contains("<Item Name=\"PersonID\">4711</Item>"));
        assertTrue(body, body.contains("<Item Name=\"OdometerReading\">120500</Item>"));

        ShiftManagement reply = new ShiftManagement();
        // With root and action Result both 0, the items fill the shift: State 1 becomes state 1,
        // BreakState 1 becomes true, and the StartingTimeUTC string becomes the millisecond value
        // checked below.
        assertTrue(reply.setFromScmCommand("<IP30 Result=\"0\" ResultText=\"OK\"><Action Name=\"ShiftManagement\" RequestID=\"x\" Result=\"0\">"
                + "<Item Name=\"PersonID\">4711</Item><Item Name=\"PersonName\">Erika Muster</Item>"
                + "<Item Name=\"StartingTimeUTC\">20261216060000</Item><Item Name=\"State\">1</Item><Item Name=\"BreakState\">1</Item>"
                + "</Action></IP30>"));
        assertEquals("Erika Muster", reply.shift.personName);
        assertEquals(1, reply.shift.state);
        assertTrue(reply.shift.breakState);
        assertEquals(1797400800000L, reply.shift.startingTime);
    }

    @Test
    public void aRefusalLeavesItsTextInTheShift() {
        ShiftManagement action = new ShiftManagement();
        // The root accepts but the action has Result 3, so the call returns false and the action's
        // ResultText becomes errorText.
        assertFalse(action.setFromScmCommand("<IP30 Result=\"0\"><Action Name=\"ShiftManagement\" RequestID=\"x\" Result=\"3\" ResultText=\"Keine Schicht begonnen\"/></IP30>"));
        assertEquals("Keine Schicht begonnen", action.shift.errorText);
        ShiftManagement gateway = new ShiftManagement();
        // A refused root without any action also returns false, and the root's ResultText becomes
        // errorText.
        assertFalse(gateway.setFromScmCommand("<IP30 Result=\"2\" ResultText=\"ClientID oder Passwort falsch\"/>"));
        assertEquals("ClientID oder Passwort falsch", gateway.shift.errorText);
    }
}
